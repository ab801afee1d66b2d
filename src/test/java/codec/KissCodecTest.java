package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.welvito.PacketParser;
import checksum.ChecksumUtil;

public class KissCodecTest {
    @Test
    public void fendAndFescAreEscapedOnTheWayOutAndRestoredOnTheWayIn() {
        byte[] data = {0x01, (byte) 0xC0, 0x02, (byte) 0xDB, 0x03};
        byte[] wire = PacketParser.buildFrame((byte) 0x00, data);
        assertArrayEquals(new byte[] {(byte) 0xC0, 0x00, 0x01, (byte) 0xDB, (byte) 0xDC, 0x02,
                (byte) 0xDB, (byte) 0xDD, 0x03, (byte) 0xC0}, wire);

        KissDecoder decoder = new KissDecoder();
        boolean complete = false;
        // two frames back to back with an empty frame between them
        for (byte b : wire) complete |= decoder.addByte(b);
        assertTrue(complete);
        assertFalse(decoder.addByte((byte) 0xC0));
        for (byte b : PacketParser.buildFrame((byte) 0x21, new byte[] {0x40})) decoder.addByte(b);

        assertArrayEquals(new byte[] {0x00, 0x01, (byte) 0xC0, 0x02, (byte) 0xDB, 0x03}, decoder.nextPacket());
        assertArrayEquals(new byte[] {0x21, 0x40}, decoder.nextPacket());
        assertNull(decoder.nextPacket());
    }

    @Test
    public void frameCheckSequenceIsCrc16X25() {
        int crc = 0xFFFF;
        for (byte b : "123456789".getBytes()) crc = ChecksumUtil.update(crc, b);
        assertEquals(0x906E, crc ^ 0xFFFF);
    }
}
