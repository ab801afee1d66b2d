package app.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumsTest {
    @Test
    public void lineSumsChainAndTheHexByteZeroesTheTotal() {
        long sum = Checksums.checksum(" AB ", 0);
        assertEquals(65 + 66 + 13, sum);
        assertEquals(sum + 'C' + 13, Checksums.checksum("C", sum));
        assertEquals("70", Checksums.toHexByte(sum));
        assertEquals(0, (sum + Integer.parseInt(Checksums.toHexByte(sum), 16)) & 0xFF);
    }

    @Test
    public void passwordHashIsEightDigitsAndDependsOnTheChallenge() {
        String a = Checksums.formatHash("secret", "12345678");
        assertEquals(8, a.length());
        // MD5 of "secret12345678" and 64 zero bytes: its first four bytes little-endian, the low
        // 30 bits in ten digits, the last eight of them
        assertEquals("44552533", a);
        assertEquals(false, a.equals(Checksums.formatHash("secret", "87654321")));
    }
}
