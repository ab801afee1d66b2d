package app.aprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ax25.Ax25Address2;

@RunWith(RobolectricTestRunner.class)
public class AprsDecodeTest {
    private static AprsPacket decode(String info) {
        Ax25Address2 destination = new Ax25Address2();
        destination.set("APRS", (byte) 0);
        return AprsPacketParser.findParser(destination, info.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void plainAndCompressedPositionReportsGivePositionSymbolAndCourse() {
        AprsPacket plain = decode("!4903.50N/07201.75W-Test 001234");
        assertTrue(plain instanceof PositionReport);
        assertEquals(49.058333, plain.getLatitude(), 1e-5);
        assertEquals(-72.029167, plain.getLongitude(), 1e-5);
        assertEquals('/', plain.getSymbolTable());
        assertEquals('-', plain.getSymbolCode());

        AprsPacket compressed = decode("=/5L!!<*e7>7P[");
        assertTrue(compressed instanceof PositionReport);
        assertEquals(49.5, compressed.getLatitude(), 1e-4);
        assertEquals(-72.75, compressed.getLongitude(), 1e-4);
        assertEquals('>', compressed.getSymbolCode());
        // course and speed bytes "7P" and the compression type "[" end the report
        assertEquals(Integer.valueOf(88), compressed.getCourse());
        // the parsers are shared: nothing of the previous report (its comment) may stay behind
        StringBuilder description = new StringBuilder();
        compressed.appendDescription(description, RuntimeEnvironment.getApplication());
        assertFalse(description.toString(), description.toString().contains("Test 001234"));
    }
}
