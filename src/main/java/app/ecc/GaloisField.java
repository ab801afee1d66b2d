package app.ecc;

/**
 * Arithmetic tables of GF(2^8) with the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11d) and
 * generator alpha = 2, and the FX.25 Reed-Solomon generator polynomials.
 */
public final class GaloisField {

    /**
     * EXP[i] is alpha^i. The table repeats after 255 entries, so the sum of two logs (or a log
     * plus 255) can index it without a modulo.
     */
    public static final short[] EXP = new short[512];

    /**
     * LOG[x] is the power of alpha that gives x. Zero has no log; LOG[0] is 0 and callers test
     * for zero first.
     */
    public static final short[] LOG = new short[256];

    /**
     * Generator polynomials for 16, 32 and 64 check bytes, the product of (x - alpha^i) for i = 1
     * to the check byte count. Each holds the logs of its coefficients, highest power first.
     */
    static final ShortBlock[] GENERATORS;

    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = (short) x;
            LOG[x] = (short) i;
            x <<= 1;
            if ((x & 0x100) != 0) {
                x ^= 0x11d;
            }
        }
        for (int i = 255; i < EXP.length; i++) {
            EXP[i] = EXP[i - 255];
        }
        GENERATORS = new ShortBlock[]{generator(16), generator(32), generator(64)};
    }

    private GaloisField() {
    }

    private static ShortBlock generator(int checkBytes) {
        // Coefficients highest power first, starting from the polynomial 1.
        int[] poly = new int[]{1};
        for (int root = 1; root <= checkBytes; root++) {
            int[] next = new int[poly.length + 1];
            for (int j = 0; j < poly.length; j++) {
                // next = poly * x + poly * alpha^root
                next[j] ^= poly[j];
                if (poly[j] != 0) {
                    next[j + 1] ^= EXP[LOG[poly[j]] + root];
                }
            }
            poly = next;
        }
        short[] logs = new short[poly.length];
        for (int j = 0; j < poly.length; j++) {
            logs[j] = LOG[poly[j]];
        }
        return new ShortBlock(checkBytes, logs);
    }
}
