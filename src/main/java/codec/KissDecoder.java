package codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Splits a received KISS byte stream into frames. Each frame keeps its command byte first; FESC
 * TFEND and FESC TFESC are turned back into FEND and FESC, and empty frames between two FENDs are
 * dropped.
 */
public class KissDecoder {
    private static final byte FEND = (byte) 0xC0;
    private static final byte FESC = (byte) 0xDB;
    private static final byte TFEND = (byte) 0xDC;
    private static final byte TFESC = (byte) 0xDD;

    private final ByteArrayOutputStream current = new ByteArrayOutputStream(256);
    private final Queue<byte[]> packets = new ArrayDeque<>();
    private boolean escaped = false;

    /**
     * Returns true when this byte completed a frame, which nextPacket then returns.
     */
    public boolean addByte(byte value) {
        if (value == FEND) {
            escaped = false;
            if (current.size() > 0) {
                packets.add(current.toByteArray());
                current.reset();
                return true;
            }
            return false;
        }
        if (escaped) {
            escaped = false;
            if (value == TFEND) {
                current.write(FEND);
            } else if (value == TFESC) {
                current.write(FESC);
            } else {
                current.write(value);
            }
        } else if (value == FESC) {
            escaped = true;
        } else {
            current.write(value);
        }
        return false;
    }

    /**
     * The oldest complete frame not yet taken, or null when there is none.
     */
    public byte[] nextPacket() {
        return packets.poll();
    }
}
