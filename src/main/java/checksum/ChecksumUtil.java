package checksum;

/**
 * The HDLC frame check sequence (CRC-16/X.25): reflected polynomial 0x8408, one byte at a time.
 * Callers start at 0xFFFF and invert the result themselves.
 */
public final class ChecksumUtil {
    private ChecksumUtil() {
    }

    public static int update(int crc, byte value) {
        crc ^= value & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0x8408;
            } else {
                crc >>>= 1;
            }
        }
        return crc & 0xFFFF;
    }
}
