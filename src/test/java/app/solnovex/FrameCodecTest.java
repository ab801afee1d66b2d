package app.solnovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The USB host-mode frame codec of the torsavo USB transport: 0xAA 0xAA header, 0xAA stuffed with
 * 0x00 after the header, CRC-16/X.25 low byte first over everything after the header.
 */
public class FrameCodecTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void dataFrameIsStuffedAndCarriesTheX25Checksum() {
        FrameCodec codec = new FrameCodec();
        codec.encodeData(bytes(0xAA, 0x01), false, false);
        // 21 00 | length 3 | "D:" | AA (00) 01 | CRC 0xBF63 low first
        assertArrayEquals(bytes(0xAA, 0xAA, 0x21, 0x00, 0x03, 0x44, 0x3A, 0xAA, 0x00, 0x01, 0x63, 0xBF),
                codec.toByteArray());
    }

    @Test
    public void receivedFramesAreCheckedAndUnstuffed() throws Exception {
        FrameCodec sender = new FrameCodec();
        // channel 0x21, opcode 7: a data frame as the modem sends it
        sender.encodeFrame((byte) 0x21, (byte) 0x07, false, false, bytes(0x10, 0xAA, 0x20));
        byte[] frame = sender.toByteArray();

        FrameCodec good = new FrameCodec();
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_COMPLETE, good.decodeBytes(frame, frame.length));
        assertEquals(7, good.getOpcode());
        assertArrayEquals(bytes(0x10, 0xAA, 0x20), good.toByteArray());

        byte[] damaged = frame.clone();
        damaged[5] ^= 0x01;
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_CHECKSUM_ERROR,
                new FrameCodec().decodeBytes(damaged, damaged.length));

        byte[] unstuffed = frame.clone();
        unstuffed[7] = 0x01; // the 0x00 after the payload's 0xAA
        assertEquals(FrameCodec.DecodeResult.PROCESSING_PACKET_PADDING_ERROR,
                new FrameCodec().decodeBytes(unstuffed, 8));
    }
}
