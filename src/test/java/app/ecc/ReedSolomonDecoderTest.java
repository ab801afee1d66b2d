package app.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import app.codec.EccVersion;

import org.junit.Test;

public class ReedSolomonDecoderTest {

    // A code word is any multiple of the generator: message(x) * g(x), highest power first.
    private static byte[] codeWord(EccVersion version) {
        short[] g = GaloisField.GENERATORS[version.getGeneratorIndex()].getData();
        int messageLength = 255 - version.getEccLength();
        int[] word = new int[255];
        for (int i = 0; i < messageLength; i++) {
            int m = (i * 37 + 11) & 0xff;
            if (m == 0) {
                continue;
            }
            for (int j = 0; j < g.length; j++) {
                word[i + j] ^= GaloisField.EXP[GaloisField.LOG[m] + g[j]];
            }
        }
        byte[] bytes = new byte[255];
        for (int i = 0; i < 255; i++) {
            bytes[i] = (byte) word[i];
        }
        return bytes;
    }

    @Test
    public void correctsUpToHalfTheCheckBytesAndGivesUpBeyond() {
        EccVersion version = EccVersion.RS_255_239;
        byte[] sent = codeWord(version);
        byte[] received = sent.clone();
        // Eight errors for sixteen check bytes, including the first and the last byte.
        int[] positions = {0, 1, 50, 100, 101, 180, 239, 254};
        for (int p : positions) {
            received[p] ^= (byte) (p + 1);
        }
        assertArrayEquals(sent, ReedSolomonDecoder.decode(received, version));

        // A ninth error is more than sixteen check bytes can place.
        received[200] ^= 0x55;
        assertNull(ReedSolomonDecoder.decode(received, version));
    }
}
