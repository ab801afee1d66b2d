package app.crc;

/**
 * CRC-16 with polynomial 0x1021 (no reflection, start value chosen by the caller), updated one byte
 * at a time. The compressor keeps it as the running code over its output.
 */
public final class CrcCalculator {

    private static final int[] table = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            table[i] = crc & 0xFFFF;
        }
    }

    private CrcCalculator() {
    }

    /** Adds the low 8 bits of value to crc; the result stays within 16 bits. */
    public static int update(int crc, int value) {
        return ((crc << 8) ^ table[((crc >> 8) ^ value) & 0xFF]) & 0xFFFF;
    }
}
