package hdlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.codec.EccVersion;
import app.ecc.GaloisField;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HdlcDecoderTest {
    private final List<Boolean> bits = new ArrayList<>();

    private void addByte(int value, List<Boolean> to) {
        for (int i = 0; i < 8; i++) {
            to.add(((value >> i) & 1) != 0);
        }
    }

    // Check bytes of the block: the remainder of data * x^ecc divided by the product of
    // (x - alpha^i), i = 1..ecc, highest power first.
    private static int[] checkBytes(int[] data, int ecc) {
        int[] g = {1};
        for (int root = 1; root <= ecc; root++) {
            int[] next = new int[g.length + 1];
            for (int j = 0; j < g.length; j++) {
                next[j] ^= g[j];
                if (g[j] != 0) {
                    next[j + 1] ^= GaloisField.EXP[GaloisField.LOG[g[j]] + root];
                }
            }
            g = next;
        }
        int[] work = new int[data.length + ecc];
        System.arraycopy(data, 0, work, 0, data.length);
        for (int i = 0; i < data.length; i++) {
            if (work[i] != 0) {
                for (int j = 1; j < g.length; j++) {
                    work[i + j] ^= GaloisField.EXP[GaloisField.LOG[work[i]] + GaloisField.LOG[g[j]]];
                }
            }
        }
        int[] check = new int[ecc];
        System.arraycopy(work, data.length, check, 0, ecc);
        return check;
    }

    @Test
    public void fx25BlockWithByteErrorsAndTagBitErrorsGivesTheFrame() {
        byte[] frame = new byte[30];
        for (int i = 0; i < frame.length; i++) {
            // 0xFF bytes make the frame need stuffed bits.
            frame[i] = (byte) (i % 7 == 0 ? 0xFF : i * 13);
        }
        // Data part: flag, stuffed frame, flags up to the block's 64 data bytes.
        List<Boolean> hdlc = new ArrayList<>();
        addByte(0x7E, hdlc);
        int ones = 0;
        for (byte b : frame) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> i) & 1) != 0;
                hdlc.add(bit);
                ones = bit ? ones + 1 : 0;
                if (ones == 5) {
                    hdlc.add(false);
                    ones = 0;
                }
            }
        }
        while (hdlc.size() < 64 * 8) {
            addByte(0x7E, hdlc);
        }
        EccVersion version = EccVersion.RS_80_64;
        int[] block = new int[80];
        for (int i = 0; i < 64 * 8; i++) {
            block[i >> 3] |= hdlc.get(i) ? 1 << (i & 7) : 0;
        }
        int[] data = new int[64];
        System.arraycopy(block, 0, data, 0, 64);
        System.arraycopy(checkBytes(data, 16), 0, block, 64, 16);
        // Eight byte errors, the most sixteen check bytes correct.
        for (int i = 0; i < 8; i++) {
            block[i * 10 + 3] ^= 0x5A;
        }

        for (int i = 0; i < 4; i++) {
            addByte(0x7E, bits);
        }
        long tag = version.getTag() ^ 0x8000_0000_0001_0004L;
        for (int i = 0; i < 64; i++) {
            bits.add(((tag >>> i) & 1L) != 0);
        }
        for (int b : block) {
            addByte(b, bits);
        }
        addByte(0x7E, bits);

        // Fed as the deframers do: each run of ones with the zero that ends it.
        HdlcDecoder decoder = new HdlcDecoder();
        int found = 0;
        int run = 0;
        for (boolean bit : bits) {
            if (bit) {
                run++;
            } else {
                if (decoder.addRun(run)) {
                    found++;
                    assertArrayEquals(frame, decoder.getFrame());
                }
                run = 0;
            }
        }
        assertEquals(1, found);
    }
}
