package app.welvito;

import java.io.ByteArrayOutputStream;

/**
 * Builds KISS frames: FEND, the command byte (port in the upper nibble, command in the lower), the
 * data with FEND and FESC escaped, and a closing FEND.
 */
public abstract class PacketParser {
    static final byte FEND = (byte) 0xC0;
    static final byte FESC = (byte) 0xDB;
    static final byte TFEND = (byte) 0xDC;
    static final byte TFESC = (byte) 0xDD;

    public static byte[] buildFrame(byte command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 4);
        out.write(FEND);
        writeEscaped(out, command);
        for (byte value : data) {
            writeEscaped(out, value);
        }
        out.write(FEND);
        return out.toByteArray();
    }

    private static void writeEscaped(ByteArrayOutputStream out, byte value) {
        if (value == FEND) {
            out.write(FESC);
            out.write(TFEND);
        } else if (value == FESC) {
            out.write(FESC);
            out.write(TFESC);
        } else {
            out.write(value);
        }
    }
}
