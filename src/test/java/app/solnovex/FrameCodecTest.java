package app.solnovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 0xAA 0xAA framing: a device's data answer decodes through stuffing and its CRC. */
public class FrameCodecTest {

    private static byte[] deviceDataAnswer(byte[] payload) {
        // channel byte 0x20, opcode 7 (data with length), as the device sends it
        FrameCodec encoder = new FrameCodec();
        encoder.encodeFrame((byte) 0x20, (byte) 0x07, false, false, payload);
        return encoder.toByteArray();
    }

    @Test
    public void dataAnswerDecodesWithStuffingAndFailsOnCorruption() throws Exception {
        byte[] payload = {0x01, (byte) 0xAA, 0x42, (byte) 0xAA, 0x00};
        byte[] wire = deviceDataAnswer(payload);

        FrameCodec decoder = new FrameCodec();
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_COMPLETE, decoder.decodeBytes(wire, wire.length));
        assertEquals(7, decoder.getOpcode());
        assertArrayEquals(payload, decoder.toByteArray());

        byte[] corrupt = wire.clone();
        corrupt[5] ^= 0x10; // the first payload byte (after header, channel, opcode, length)
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_CHECKSUM_ERROR,
                new FrameCodec().decodeBytes(corrupt, corrupt.length));

        // wire[6] is the payload's first 0xAA, wire[7] the zero stuffed after it
        FrameCodec padding = new FrameCodec();
        padding.decodeBytes(wire, 7);
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_PADDING_ERROR, padding.decodeByte((byte) 0x01));
    }

    /** The length byte holds 1 to 256 bytes: a longer payload is refused, not sent with a wrapped length. */
    @Test
    public void payloadTooLongForTheLengthByteIsRefused() {
        assertTrue(new FrameCodec().encodeData(new byte[254], false, false));
        assertFalse(new FrameCodec().encodeData(new byte[255], false, false));
        assertFalse(new FrameCodec().encodeText("x".repeat(257), false, false));
    }
}
