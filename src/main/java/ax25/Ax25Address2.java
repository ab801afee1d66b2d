/*
 * Holds one AX.25 address field, a callsign of up to six characters plus a 4-bit SSID and two flag
 * bits, and converts it to and from the seven-byte wire form. parse reads six shifted callsign
 * bytes and then the SSID byte, returning the next offset or -1. write emits the same layout. set,
 * setRepeated and markLast prepare the fields before write.
 */
package ax25;

import java.io.ByteArrayOutputStream;

public class Ax25Address2 {
    private String callsign = null;
    private byte ssid = 0;
    private boolean repeated = false;
    private boolean last = false;
    
    /**
     * Each character is shifted left one bit, and shorter callsigns are padded with shifted spaces
     * to six bytes. A callsign longer than six writes nothing and returns false, so write also
     * skips the SSID byte.
     */
    private boolean writeCallsign(ByteArrayOutputStream buffer) {
       int i = 0;
       int length = callsign.length();
       if (length <= 6) {
          for (i = 0; i < length; ++i) {
              buffer.write(callsign.charAt(i) << 1);
          }
          for (i = length; i < 6; ++i) {
              buffer.write(' ' << 1);
          }
          return true;
       }
       return false;
    }
    
    /**
     * Example: SSID 3 with repeated and last set gives 0x06 | 0x80 | 0x60 | 0x01 = 0xE7. Bits 5
     * and 6 are always written as ones.
     */
    private void writeSsidByte(ByteArrayOutputStream buffer) {
        byte flags = (byte)(ssid << 1);
        if (repeated)
              flags |= 0x80;
        flags |= 0x60;
        if (last)
              flags |= 0x01;
        buffer.write(flags);
    }
    
    private int readCallsign(byte[] rawAddress, int offset)
    {
        int endOffset = offset + 6;
        // Strict less-than requires a seventh byte to exist after the six callsign bytes, so
        // readSsid can read it. trim removes the padding spaces.
        if (endOffset < rawAddress.length) {
            StringBuilder builder = new StringBuilder(6);
            for (int value = offset; value < endOffset; ++value) {
                builder.append((char)(rawAddress[value] >>> 1 & 0x7F));
            }
            callsign = builder.toString().trim();
            return endOffset;
        } else {
            return -1;
        }
    }
    
    private int readSsid(byte[] rawAddress, int offset) {
        ssid = rawAddress[offset];
        repeated = (ssid & 0x80) != 0; 
        last = (ssid & 0x01) != 0;
        // The byte widens with sign extension before the shift, but the 0xF mask keeps only wire
        // bits 1 to 4, so 0xE7 yields SSID 3.
        ssid = (byte)((ssid >>> 1) & 0xF);
        return offset + 1;
    }

    boolean write(ByteArrayOutputStream buffer)
    {
        if (writeCallsign(buffer)) {
            writeSsidByte(buffer);
            return true;
        }
        return false;
    }
    
    boolean matches(Ax25Address address) 
    {
        return callsign.equals(address.getCallsign()) && ssid == address.getSsid();
    }

    public String getCallsign()
    {
        return callsign;
    }

    boolean isRepeated() {
          return repeated;
    }
    
    public String getDisplayName() {
        return (callsign == null || ssid <= 0) ? callsign : (callsign + "-" + ssid);
    }

    boolean hasRepeatedFlag()
    {
        return repeated;
    }

    boolean isLast()
    { 
        return last;
    }

    public byte getSsid()
    {
        return ssid;
    }
    
    public void appendTo(StringBuilder builder, boolean includeSsid, boolean includeTrailer)
    {
        builder.append(callsign);
        if (includeSsid && ssid != 0) {
            builder.append("-").append(ssid);
        }
        if (last && includeTrailer) {
            builder.append(" [last]");
        }
    }

    int parse(byte[] rawAddress, int offset)
    {
        if ((offset = readCallsign(rawAddress, offset)) != -1) {
            offset = readSsid(rawAddress, offset);
        }
        return offset;
    }

    public boolean set(String newCallsign, byte newSsid)
    {
        // The fields are stored even when the result is false, so callers must check it. The range
        // 0 to 15 is what fits in the four SSID bits.
        callsign = newCallsign.trim();
        ssid = newSsid;
        
        return callsign.length() <= 6 && ssid >= 0 && ssid <= 15;
    }
    
    void setRepeated(boolean repeatedFlag)
    { 
        repeated = repeatedFlag;
    }

    void markRepeated()
    {
        repeated = true;
    }

    void markLast()
    {
        last = true;
    }
}
