/*
 * Computes Reed-Solomon parity bytes by polynomial division in a 255-byte work buffer, using the
 * generator the version selects and GaloisField's log tables. It returns the eccLength remainder
 * bytes, or null if an ArrayIndexOutOfBoundsException arises. It reports out-of-memory as a status
 * before rethrowing.
 */
package app.ecc;

import app.codec.EccVersion;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.Arrays;

import static app.ecc.GaloisField.EXP;
import static app.ecc.GaloisField.LOG;

public abstract class ReedSolomonEncoder {

    public static byte[] encode(byte[] message, EccVersion version) {
        try {
            byte[] memory = new byte[255];
            // Generator coefficients are added directly to a LOG value, so they are stored as
            // logarithms.
            short[] memory_ex = GaloisField.GENERATORS[version.getGeneratorIndex()].getData();
            int ecc_len = version.getEccLength();

            // An empty message yields the whole zeroed work buffer
            if (message.length <= 0) {
                return memory;
            }

            byte[] encoded = null;
            try {
                int populate = message.length;
                System.arraycopy(message, 0, memory, 0, populate);
                // Polynomial division by the generator polynomial
                for (int i = 0; i < 255 - ecc_len; i++) {
                    if (memory[i] != 0) {
                        for (int j = 1, jlen = memory_ex.length; j < jlen; j++) {
                            memory[i + j] ^= EXP[LOG[memory[i] & 0xff] + memory_ex[j]] & 0xff;
                        }
                    }
                }

                // The remainder occupies the last eccLength bytes; eccLength 32 copies indices 223
                // to 254.
                encoded = Arrays.copyOfRange(memory, 255 - version.getEccLength(), 255);
            } catch (ArrayIndexOutOfBoundsException ignored) { }

            return encoded;
        } catch (OutOfMemoryError error) {
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_AX25_0, "ReedSolomonEncoder::encode() out of memory...");
            throw error;
        }
    }
}
