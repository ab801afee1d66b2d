package hdlc;

import app.codec.EccVersion;
import app.ecc.ReedSolomonDecoder;

/**
 * The FX.25 receiver that runs beside each HDLC deframer. It watches the decoded bits for a
 * correlation tag, collects the code block that follows, corrects it with Reed-Solomon and takes
 * the HDLC frame out of the corrected data. Frames come back with their two CRC bytes.
 */
public class HdlcDecoder {
    /** Bits of a received tag that may differ from the sent one. */
    private static final int MAX_TAG_ERRORS = 4;
    /** The same bound as the deframers: two addresses, control and CRC. */
    private static final int MIN_FRAME = 17;

    private long tagBits;
    private int tagBitCount;
    private EccVersion version;
    private byte[] block;
    private int blockBits;
    private byte[] frame;

    public HdlcDecoder() {
        reset();
    }

    /**
     * Takes one decoded bit (true for a one). Returns true when the bit completes a code block
     * that yields a frame, which getFrame then returns.
     */
    public boolean addBit(boolean bit) {
        if (version == null) {
            // Bits arrive least significant first, so each enters at the top.
            tagBits = (tagBits >>> 1) | (bit ? Long.MIN_VALUE : 0L);
            if (tagBitCount < 64) {
                tagBitCount++;
            }
            if (tagBitCount == 64) {
                version = EccVersion.forTag(tagBits, MAX_TAG_ERRORS);
                if (version != null) {
                    block = new byte[version.getBlockLength()];
                    blockBits = 0;
                }
            }
            return false;
        }
        if (bit) {
            block[blockBits >> 3] |= (byte) (1 << (blockBits & 7));
        }
        blockBits++;
        if (blockBits < block.length * 8) {
            return false;
        }
        frame = decodeBlock(version, block);
        version = null;
        block = null;
        tagBits = 0L;
        tagBitCount = 0;
        return frame != null;
    }

    /** Takes a run of ones ended by a zero. A negative run adds nothing. */
    public boolean addRun(int run) {
        if (run < 0) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < run; i++) {
            found |= addBit(true);
        }
        found |= addBit(false);
        return found;
    }

    /** The frame of the last completed block, or null. */
    public byte[] getFrame() {
        return frame;
    }

    public void reset() {
        tagBits = 0L;
        tagBitCount = 0;
        version = null;
        block = null;
        blockBits = 0;
        frame = null;
    }

    private static byte[] decodeBlock(EccVersion version, byte[] received) {
        // The shortened block stands at the end of a full 255-byte code word whose leading bytes
        // are zero.
        byte[] codeWord = new byte[255];
        int start = 255 - received.length;
        System.arraycopy(received, 0, codeWord, start, received.length);
        byte[] corrected = ReedSolomonDecoder.decode(codeWord, version);
        if (corrected == null) {
            return null;
        }
        return unstuff(corrected, start, start + version.getDataLength());
    }

    // The data part holds flags, the bit-stuffed frame and more flags, least significant bit
    // first.
    private static byte[] unstuff(byte[] data, int from, int to) {
        byte[] out = new byte[to - from];
        int ones = 0;
        boolean inFrame = false;
        int bitCount = 0;
        int byteCount = 0;
        int current = 0;
        for (int i = from * 8; i < to * 8; i++) {
            boolean bit = ((data[i >> 3] >> (i & 7)) & 1) != 0;
            if (bit) {
                ones++;
                if (ones > 6) {
                    return null;
                }
                continue;
            }
            if (ones == 6) {
                // A flag: it opens the frame, or closes one that has collected whole bytes. The
                // zero that leads the closing flag has already been taken as one bit.
                if (inFrame && byteCount >= MIN_FRAME && bitCount == 1) {
                    byte[] result = new byte[byteCount];
                    System.arraycopy(out, 0, result, 0, byteCount);
                    return result;
                }
                inFrame = true;
                bitCount = 0;
                byteCount = 0;
                current = 0;
            } else if (inFrame) {
                // The ones of this run, then the zero unless it is a stuffed bit after five ones.
                int bits = ones == 5 ? ones : ones + 1;
                for (int b = 0; b < bits; b++) {
                    if (b < ones) {
                        current |= 1 << bitCount;
                    }
                    bitCount++;
                    if (bitCount == 8) {
                        if (byteCount == out.length) {
                            return null;
                        }
                        out[byteCount++] = (byte) current;
                        bitCount = 0;
                        current = 0;
                    }
                }
            }
            ones = 0;
        }
        return null;
    }
}
