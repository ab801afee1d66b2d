package app.lzh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LzhRoundTripTest {
    private static byte[] sample() {
        StringBuilder text = new StringBuilder("Mid: 0123ABCD\r\nSubject: test\r\n\r\n");
        for (int i = 0; i < 300; i++) {
            text.append("line ").append(i % 17).append(" of the body, repeated to make matches\r\n");
        }
        text.append((char) 0xE9).append((char) 0x01).append("end");
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aDamagedStreamFailsTheRunningCode() throws Exception {
        byte[] data = sample();
        byte[] packed = new LzhEncoder().compress(new ByteArrayInputStream(data), data.length);
        packed[packed.length / 2] ^= 0x10;
        assertFalse(new Decompressor().k(new ByteArrayInputStream(packed), new ByteArrayOutputStream()));
    }

    /** A message shorter than the encoder's 60-byte look-ahead is compressed and comes back whole. */
    @Test
    public void aShortMessageRoundTrips() throws Exception {
        byte[] data = "Hi there\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] packed = new LzhEncoder().compress(new ByteArrayInputStream(data), data.length);
        ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        assertTrue(new Decompressor().k(new ByteArrayInputStream(packed), unpacked));
        assertArrayEquals(data, unpacked.toByteArray());
    }
}
