package app.solnovex;

import checksum.ChecksumUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/// <summary>
/// Encoding and decoding for SOLNOVEX framing
/// </summary>
public class FrameCodec extends ByteArrayOutputStream {

    // variables/constants
    private static final byte[] HEADER_BYTES = new byte[] { (byte)0xaa, (byte)0xaa };

    /// <summary>
    /// Decoding Process states
    /// </summary>
    private enum DecodeState {
        PROCESSING_HEADER_BYTE_ONE,     // expecting 1st header byte
        PROCESSING_HEADER_BYTE_TWO,     // expecting 2nd header byte 
        PROCESSING_CHANNEL,             // expecting channel
        PROCESSING_OPCODE,              // expecting opocode
        PROCESSING_PAYLOAD_DATA_LENGTH, // expecting length - 1
        PROCESSING_PAYLOAD_DATA,        // expecting data n bytes
        PROCESSING_PAYLOAD_TEXT,        // expecting string + stop byte
        PROCESSING_CHECKSUM_BYTE_ONE,   // expecting 1st checksum byte 
        PROCESSING_CHECKSUM_BYTE_TWO    // expecting 2nd checksum byte
    }

    /// <summary>
    /// Result of processing a packet
    /// </summary>
    public enum DecodeResult {
        PROCESSING_PACKET_ONGOING,          // waiting for more bytes
        PROCESSING_PACKET_COMPLETE,         // packet is fine
        PROCESSING_PACKET_PADDING_ERROR,    // 0xAA in the byte stream not followed by 0x00
        PROCESSING_PACKET_CHECKSUM_ERROR,   // bad checksum
        PROCESSING_PACKET_FORMAT_ERROR      // decoder saw something unexpected in the byte stream
    }

    /// <summary>
    /// Track decoding state
    /// </summary>
    private DecodeState state = DecodeState.PROCESSING_HEADER_BYTE_ONE;
    /**
     * escapePending is set by an 0xAA after the header; the next byte must then be the stuffed
     * 0x00.
     */
    private boolean escapePending = false;
    private byte checksumLow = 0;
    private byte checksumHigh = 0;
    /**
     * The CRC register starts at 0xffff and is inverted with xor 0xffff before it is written or
     * compared. Encoding and decoding share this field.
     */
    private int crc = 0xffff;
    private int payloadLength = 0;
    private int payloadCount = 0;
    private byte opcode = 0;

    /// <summary>
    /// Convenience method, send an array of bytes
    /// </summary>
    /// <param name="value">array of bytes</param>
    /// <param name="checksum">part of checksum calculation if true</param>
    /// <param name="escape">byte stuff 0xAA if true</param>
    private void writeBytes(byte[] value, boolean checksum, boolean escape) throws IOException {
        for (byte b : value) {
            writeByte(b, checksum, escape);
        }
    }

    /// <summary>
    /// Writes the checksum to the buffer.
    /// </summary>
    private void writeChecksum() throws IOException
    {
        // Inverts the running CRC and sends the low byte first. The checksum bytes are stuffed
        // like other bytes but are not fed into the CRC.
        crc ^= 0xffff;

        // if char is 0xAA, write an extra char 0x00
        writeByte((byte)(crc & 0xff), false, true);
        writeByte((byte)(crc >> 8 & 0xff), false, true);       
    }

    /// <summary>
    /// Writes a byte to the buffer.
    /// If byte value is 0xAA and escape is set, ensures that 0x00 is written after.
    /// </summary>
    /// <param name="value">Byte to write</param>
    /// <param name="checksum">If true, calculate checksum</param>
    /// <param name="escape">byte stuff 0xAA if true</param>
    private void writeByte(byte value, boolean checksum, boolean escape) throws IOException
    {
        // calculate checksum if needed
        if (checksum) {
            crc = ChecksumUtil.update(crc, value);
        }

        // if char is 0xAA, write an extra char 0x00
        write(value);
        // After the header, any 0xAA is followed by a 0x00, so an unstuffed 0xAA pair appears only
        // as the header. decodeByte drops the 0x00.
        if (escape) {
            if (value == (byte)0xAA) {
                write((byte)0x00);
            }
        }
    }

    /// <summary>
    /// Encode a text payload
    /// </summary>
    /// <param name="value">text payload</param>
    /// <param name="payloadEscape">sets bit 0x80 of the second frame byte</param>
    /// <param name="crcEscape">sets bit 0x40 of the second frame byte</param>
    /// <returns>false if writing failed</returns>
    public boolean encodeText(String value, boolean payloadEscape, boolean crcEscape)
    {
        // Command 0x20. The text bytes come from String.getBytes() in the platform default
        // charset.
        return encodeFrame((byte) 0x20, (byte) 0, payloadEscape, crcEscape, value.getBytes());
    }

    /// <summary>
    /// Encoede a data payload
    /// </summary>
    /// <param name="value">data payload</param>
    /// <param name="payloadEscape">sets bit 0x80 of the second frame byte</param>
    /// <param name="crcEscape">sets bit 0x40 of the second frame byte</param>
    /// <returns>false if writing failed</returns>
    public boolean encodeData(byte[] value, boolean payloadEscape, boolean crcEscape)
    {
        // Command 0x21 on channel 0 gets the "D:" prefix in encodeFrame.
        return encodeFrame((byte) 0x21, (byte) 0, payloadEscape, crcEscape, value);
    }
    
    /// <summary>
    /// Encode a SOLNOVEX frame
    /// </summary>
    /// <param name="command">first byte after the header</param>
    /// <param name="channelNumber">second byte after the header, before the flags are added</param>
    /// <param name="payloadEscape">sets bit 0x80 of the second byte</param>
    /// <param name="crcEscape">sets bit 0x40 of the second byte</param>
    /// <param name="value">payload of the packet</param>
    /// <returns>false if writing failed, true otherwise (also for an empty payload)</returns>
    protected boolean encodeFrame(byte command, byte channelNumber, boolean payloadEscape, boolean crcEscape, byte[] value)
    {
        boolean result = false;
        // An empty payload writes nothing and still returns true. One too long for the length
        // byte (256 bytes, 254 after the "D:" prefix) writes nothing and returns false.
        if (value.length > (command == (byte)0x21 && channelNumber == 0 ? 254 : 256)) {
            return false;
        } else if (value.length > 0) {

            try {
                OutputStream buffer = new ByteArrayOutputStream();
                // The flags go into the upper two bits. decodeByte masks the opcode byte with
                // 0x3f, so these bits never reach the opcode.
                byte newFlags = payloadEscape ? (byte)(channelNumber | 0x80) : channelNumber;
                newFlags = crcEscape ? (byte)(newFlags | 0x40) : newFlags;

                // Header bytes are neither stuffed nor summed, matching decodeByte, which skips
                // both for the two header states.
                writeBytes(HEADER_BYTES, false, false ); // always { 0xAA, 0xAA }
                writeByte(command, true, true);
                writeByte(newFlags, true, true);
                
                // data frames on channel 0 get the payload prefixed with "D:"
                if (command == (byte)0x21 && channelNumber == 0) {
                    // The length byte counts the two prefix bytes and is stored minus one. A
                    // 3-byte payload gives 3 + 2 - 1 = 4.
                    writeByte((byte)((value.length + 1) & 0xff), true, true);
                    writeByte((byte)0x44, true, true); // 'D'
                    writeByte((byte)0x3a, true, true); // ':' cannot be 0xAA
                } else {
                    // Stored as length minus one, so 1 to 256 bytes fit in one byte. A 5-byte
                    // payload gives 4.
                    writeByte((byte)((value.length - 1) & 0xff), true, true);
                }

                // payload
                writeBytes(value, true, true);
                // Must come after every summed byte. The CRC covers the command, flags, length,
                // any prefix and the payload.
                writeChecksum();

                buffer.flush();

                // set result
                result = true;

            } catch (IOException e) {

            }
        
        } else {
            result = true;
        }

        return result;
    }

    /// <summary>
    /// Encode a frame with opcode 1 and the text payload "G"
    /// </summary>
    /// <returns>false if writing failed</returns>
    public boolean encodeQuery(byte channelNumber, boolean payloadEscape, boolean crcEscape)
    {
        return encodeFrame(channelNumber, (byte) 0x01, payloadEscape, crcEscape, "G".getBytes());
    }

    /// <summary>
    /// Return the last parsed opcode
    /// </summary>
    /// <returns>last parsed opcode</returns>
    public byte getOpcode() {
        return opcode;
    }

    /// <summary>
    /// Process a byte in the stream
    /// </summary>
    /// <param name="value">value from stream</param>
    /// <returns>A DecodeResult state.</returns>
    public DecodeResult decodeByte(byte value) throws IOException {
        DecodeResult result = DecodeResult.PROCESSING_PACKET_ONGOING;

        // Handle padded 0xAA, anything other than 0x00 is an error
        if (escapePending) {
            // The stuffed 0x00 is consumed here before the state machine sees it. It counts
            // neither toward the CRC nor toward payload lengths.
            if (value == 0x00) {
                // the stuffed 0x00 is dropped
                escapePending = false;
                return result;
            } else {
                // padding error
                return DecodeResult.PROCESSING_PACKET_PADDING_ERROR;
            }
        } else {
            // don't update the checksum during the first 2 bytes
            if (!(state == DecodeState.PROCESSING_HEADER_BYTE_ONE || state == DecodeState.PROCESSING_HEADER_BYTE_TWO)) {

                // byte stuffing needed?
                if (value == (byte)0xaa) {
                    // This also applies to the checksum bytes, because writeChecksum stuffs them.
                    escapePending = true;
                }

                // the checksum fields are not part of the checksum
                if (!(state == DecodeState.PROCESSING_CHECKSUM_BYTE_ONE || state == DecodeState.PROCESSING_CHECKSUM_BYTE_TWO)) {
                    // The 0xAA of a stuffed pair is summed but its 0x00 is not, mirroring
                    // writeByte.
                    crc = ChecksumUtil.update(crc, value);
                }
            }
        }

        // process the value
        switch (state) {
            case PROCESSING_HEADER_BYTE_ONE:
                // Bytes before the first 0xAA are skipped without an error, so decoding can start
                // in the middle of a stream.
                if (value == (byte)0xaa) {
                    state = DecodeState.PROCESSING_HEADER_BYTE_TWO;
                }
                break;
            case PROCESSING_HEADER_BYTE_TWO:
                if (value == (byte)0xaa) {
                    state = DecodeState.PROCESSING_CHANNEL;
                } else {
                    return DecodeResult.PROCESSING_PACKET_FORMAT_ERROR;
                }
                break;
            case PROCESSING_CHANNEL:
                // Only 0x20, 0x1f, 0x21 and 0xff are accepted here; anything else is a format
                // error.
                if (value == (byte)0x20) {
                    state = DecodeState.PROCESSING_OPCODE;
                }
                else if (value == (byte)0x1f) {
                    state = DecodeState.PROCESSING_OPCODE;
                }
                else if (value == (byte)0x21) {
                    state = DecodeState.PROCESSING_OPCODE;
                }
                else if (value == (byte)0xff) {
                    state = DecodeState.PROCESSING_OPCODE;
                } else {
                    return DecodeResult.PROCESSING_PACKET_FORMAT_ERROR;
                }
                break;
            // The upper two bits carry the payload and CRC escape flags set by encodeFrame, so
            // they are masked off.
            case PROCESSING_OPCODE:
                // opcode is the low 6 bits
                opcode = (byte)(value & 0x3f);

                // opcode 0 has no payload
                if (opcode == (byte)0x00) {
                    state = DecodeState.PROCESSING_CHECKSUM_BYTE_ONE;
                }

                // opcode 1 has a text payload
                else if (opcode == (byte)0x01) {
                    state = DecodeState.PROCESSING_PAYLOAD_TEXT;
                }

                // opcode 2 has a text payload
                else if (opcode == (byte)0x02) {
                    state = DecodeState.PROCESSING_PAYLOAD_TEXT;
                }

                // opcode 7 has a data payload
                else if (opcode == (byte)0x07) {
                    state = DecodeState.PROCESSING_PAYLOAD_DATA_LENGTH;
                }

                // unknown opcode
                else {
                    return DecodeResult.PROCESSING_PACKET_FORMAT_ERROR;
                }
                break;
            // A length byte of 0x00 means 1 byte follows and 0xff means 256, so a data payload is
            // never empty.
            case PROCESSING_PAYLOAD_DATA_LENGTH:
                {
                    // the length byte holds the payload length minus one
                    payloadLength = (value & 0xff) + 1;
                    state = DecodeState.PROCESSING_PAYLOAD_DATA;
                }
                break;
            case PROCESSING_PAYLOAD_DATA:
                {
                    // Payload bytes build up in this stream. The checksum states begin once
                    // payloadCount reaches payloadLength.
                    payloadCount++;
                    write(value);
                    if (payloadCount == payloadLength) {
                        state = DecodeState.PROCESSING_CHECKSUM_BYTE_ONE;
                    }
                }
                break;
            case PROCESSING_PAYLOAD_TEXT:
                {
                    // stop char indicates end (0x00)
                    if (value == 0x00) {
                        // The 0x00 terminator is summed into the CRC but not stored.
                        state = DecodeState.PROCESSING_CHECKSUM_BYTE_ONE;
                    } else {
                    // limit length to a max of 255 chars
                        if (size() < 255) {
                            // The 255 cap is checked against size() of this whole stream.
                            write(value);
                        } else {
                            return DecodeResult.PROCESSING_PACKET_FORMAT_ERROR;
                        }
                    }
                }
                break;
            case PROCESSING_CHECKSUM_BYTE_ONE:
            {
                checksumLow = value;
                state = DecodeState.PROCESSING_CHECKSUM_BYTE_TWO;
            }
            break;
            case PROCESSING_CHECKSUM_BYTE_TWO:
            {
                // store the 2nd byte of the checksum
                checksumHigh = value;

                // now compute the checksum
                crc ^= 0xffff;

                // compare the received checksum with the computed one
                if (checksumLow == (byte)(crc & 0xff) && value == (byte)(crc >> 8 & 0xff)) {
                    // Reached only when both received bytes match the inverted CRC, low byte
                    // first.
                    result = DecodeResult.PROCESSING_PACKET_COMPLETE;
                } else {
                    result = DecodeResult.PROCESSING_PACKET_CHECKSUM_ERROR;
                }
            }
            break;
            default:
                break;
        }

        return result;
    }

    /// <summary>
    /// Process a set of bytes looking for a SOLNOVEX frame.
    /// Same as decodeByte() but convenience method so caller
    /// can pass multiple bytes at one time.
    /// If frame is complete or has a bad checksum, processing stops.
    /// </summary>
    /// <param name="values">array of bytes</param>
    /// <param name="count">number of relevant bytes in the array</param>
    /// <returns>result of the last processed byte</returns>
    public DecodeResult decodeBytes(byte[] values, int count) throws IOException
    {
        DecodeResult result = DecodeResult.PROCESSING_PACKET_ONGOING;
        // count must not exceed values.length.
        for (int i = 0; i < count; i++) {
            result = decodeByte(values[i]);
            // Padding and format errors do not stop the loop. Later bytes are still decoded, and
            // the return value is the result of the last byte.
            if (result == DecodeResult.PROCESSING_PACKET_COMPLETE || result == DecodeResult.PROCESSING_PACKET_CHECKSUM_ERROR) {
                break;
            }
        }
        return result;
    }    

}
