package app.solnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Host-mode frame rules beyond HostModeSessionTest: the length byte is the size minus one (1 to 256
 * bytes, else no frame); a reply's channel byte above 4 is skipped, code 2 is an error text to
 * NUL, code 7 carries up to 256 bytes, and an unknown code is a decode error.
 */
public class HostModeFrameTest {

    private static ResponseDecoder decode(int... bytes) throws Exception {
        ResponseDecoder decoder = new ResponseDecoder();
        for (int i = 0; i < bytes.length; i++) {
            ResponseDecoder.ResponseResult result = decoder.process((byte) bytes[i]);
            assertEquals(i == bytes.length - 1 ? ResponseDecoder.ResponseResult.PROCESSING_PACKET_COMPLETE
                    : ResponseDecoder.ResponseResult.PROCESSING_PACKET_ONGOING, result);
        }
        return decoder;
    }

    @Test
    public void lengthByteIsSizeMinusOneUpTo256() {
        byte[] frame = FrameEncoder.encodeData((byte) 2, new byte[256], false, null);
        assertEquals(259, frame.length);
        assertEquals(2, frame[0]);
        assertEquals(0, frame[1]);
        assertEquals((byte) 0xFF, frame[2]);
        assertNull(FrameEncoder.encodeData((byte) 1, new byte[257], false, null));
        assertNull(FrameEncoder.encodeData((byte) 1, new byte[0], false, null));
    }

    @Test
    public void repliesDecodeByChannelAndCode() throws Exception {
        ResponseDecoder error = decode(9, 3, 2, 'E', 'R', 0);
        assertEquals(3, error.getChannel());
        assertEquals(2, error.getCommand());
        assertEquals("ER", error.getText());

        int[] data = new int[259];
        data[0] = 1;
        data[1] = 7;
        data[2] = 0xFF;
        data[258] = 'z';
        ResponseDecoder full = decode(data);
        assertEquals(256, full.getData().length);
        assertEquals('z', full.getData()[255]);

        ResponseDecoder unknown = new ResponseDecoder();
        unknown.process((byte) 1);
        assertEquals(ResponseDecoder.ResponseResult.PROCESSING_PACKET_ERROR, unknown.process((byte) 9));
    }
}
