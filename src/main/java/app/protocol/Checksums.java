package app.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

abstract class Checksums {

    // Salt appended to the data before MD5 hashing (placeholder value)
    private static final byte[] digestSalt = new byte[64];

    /**
     * Keeps the last 8 of a 10-digit zero-padded number; md5Hash is at most 1073741823, so ten
     * digits always suffice. On failure -1 formats as "-000000001" and yields "00000001".
     */
    public static String formatHash(String pw, String sc) {
        long digest = md5Hash(pw, sc);
        String result = String.format(Locale.ROOT, "%010d", digest);
        return result.substring(2);
    }

    /**
     * Adds each character code of the trimmed line plus a CR to the running sum s, so several
     * lines can be chained. Example: "AB" adds 65 + 66 + 13 = 144.
     */
    public static long checksum(String line, long s) {
        // The line is trimmed and terminated with a carriage return before its characters are summed
        line = line.trim() + "\r";
        int l = line.length();
        for (int i = 0; i < l; i++) {
            s += (long) line.charAt(i);
        }
        return s;
    }

    /**
     * Low byte of the two's complement, so adding it to the sum makes the low byte zero: 144 gives
     * "70" (0x70 = 112, 144 + 112 = 256).
     */
    public static String toHexByte(long l) {
        return String.format("%02X", (~l + 1L) & 0xFF);
    }

    private static long md5Hash(String pw, String sc) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                // getBytes uses the platform default charset, so non-ASCII input hashes according
                // to that charset.
                stream.write(pw.getBytes());
                stream.write(sc.getBytes());
                stream.write(digestSalt);
                byte[] hashBytes = digest.digest(stream.toByteArray());
                // The first four digest bytes are read as a little-endian int; clearing the top
                // two bits keeps the result between 0 and 2^30 - 1.
                return Integer.reverseBytes(ByteBuffer.wrap(hashBytes).getInt()) & 0x3FFFFFFF;
            } catch (IOException e) {
                // Unlikely to be thrown, but must be caught; -1 marks the failure
                return -1;
            }
        } catch (NoSuchAlgorithmException e) {
            // Unlikely to be thrown either, but must be caught; -1 marks the failure
            return -1;
        }
    }
}
