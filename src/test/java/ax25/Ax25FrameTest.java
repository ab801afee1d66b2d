package ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ax25FrameTest {
    private static Ax25Frame decode(byte[] wire, boolean extended) {
        assertTrue(Ax25Frame.checkCrc(wire, wire.length));
        Ax25Frame frame = Ax25Frame.parseFrame(wire);
        assertTrue(frame.parseBody(wire, extended));
        return frame;
    }

    @Test
    public void uiFrameRoundTripsWithAddressesPidAndInfoAndABadFcsIsRefused() {
        Ax25Frame ui = Ax25Frame.createUi("hello".getBytes(StandardCharsets.US_ASCII), "t");
        ui.getDestination().set("APRS", (byte) 0);
        ui.getSource().set("N0CALL", (byte) 9);
        assertTrue(ui.buildWire(true));
        byte[] wire = ui.getWireBytes();

        Ax25Frame back = decode(wire, false);
        assertEquals("APRS", back.getDestination().getCallsign());
        assertEquals("N0CALL-9", back.getSource().getDisplayName());
        assertTrue(back.isCommand());
        assertEquals(ControlType.U_UnnumberedInformation, back.getFrameType());
        assertEquals((byte) 0xF0, back.getPid());
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), back.getInfo());

        wire[3] ^= 0x04;
        assertFalse(Ax25Frame.checkCrc(wire, wire.length));
        assertNull(Ax25Frame.parseFrame(wire));
    }

    @Test
    public void informationFramesKeepTheirSequenceNumbersInBothModuli() {
        for (boolean extended : new boolean[] {false, true}) {
            int ns = extended ? 100 : 3;
            int nr = extended ? 77 : 5;
            Ax25Frame frame = Ax25Frame.createInformation(new byte[] {1, 2}, "t");
            frame.getDestination().set("N0BBB", (byte) 0);
            frame.getSource().set("N0AAA", (byte) 0);
            frame.setSendSeq(ns);
            frame.setReceiveSeq(nr);
            frame.setCommandFlag(true);
            frame.setControlFlag(extended);
            assertTrue(frame.buildWire(true));

            Ax25Frame back = decode(frame.getWireBytes(), extended);
            assertEquals(ControlType.I_Information, back.getFrameType());
            assertEquals(ns, back.getSendSeq());
            assertEquals(nr, back.getReceiveSeq());
            assertTrue(back.isPollBitSet());
            assertArrayEquals(new byte[] {1, 2}, back.getInfo());
        }
    }
}
