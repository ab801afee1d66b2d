package app.aprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ax25.Ax25Address2;

@RunWith(RobolectricTestRunner.class)
public class AprsDecodeTest {
    private static AprsPacket decode(String info) {
        return decode("APRS", info);
    }

    private static AprsPacket decode(String to, String info) {
        Ax25Address2 destination = new Ax25Address2();
        destination.set(to, (byte) 0);
        return AprsPacketParser.findParser(destination, info.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void compressedPositionReportGivesPositionSymbolAndCourse() {
        decode("!4903.50N/07201.75W-Test 001234");
        AprsPacket compressed = decode("=/5L!!<*e7>7P[");
        assertTrue(compressed instanceof PositionReport);
        assertEquals(49.5, compressed.getLatitude(), 1e-4);
        assertEquals(-72.75, compressed.getLongitude(), 1e-4);
        assertEquals('>', compressed.getSymbolCode());
        // course and speed bytes "7P" and the compression type "[" end the report
        assertEquals(Integer.valueOf(88), compressed.getCourse());
        // the parsers are shared: nothing of the plain report before it (its comment) may stay behind
        StringBuilder description = new StringBuilder();
        compressed.appendDescription(description, RuntimeEnvironment.getApplication());
        assertFalse(description.toString(), description.toString().contains("Test 001234"));
    }

    private static String describe(AprsPacket packet) {
        StringBuilder description = new StringBuilder();
        packet.appendDescription(description, RuntimeEnvironment.getApplication());
        return description.toString();
    }

    /** Mic-E: latitude and message bits in the destination, longitude, speed and course in the info. */
    @Test
    public void micEReportTakesLatitudeAndStatusFromTheDestination() {
        AprsPacket report = decode("S32UVT", "`(#fn\"Oj/");
        assertTrue(report instanceof MicEPacket);
        assertEquals(33.427333, report.getLatitude(), 1e-5);
        assertEquals(-112.129, report.getLongitude(), 1e-5);
        assertEquals(Integer.valueOf(251), report.getCourse());
        assertTrue(describe(report), describe(report).endsWith("speed 37.04 km/h, course 251°, Returning"));
    }

    /** An hour-minute-second time stamp is UTC and on the 24-hour clock, whatever the device's zone. */
    @Test
    public void positionTimeStampIsReadAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String description = describe(decode("/234517h4903.50N/07201.75W>"));
            assertTrue(description, description.contains("23:45:17"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Position ambiguity: spaces stand for the digits left out, so the position is still read. */
    @Test
    public void ambiguousPositionKeepsItsDegrees() {
        AprsPacket report = decode("!49  .  N/072  .  W-");
        assertEquals(49.0, report.getLatitude(), 1e-6);
        assertEquals(-72.0, report.getLongitude(), 1e-6);
    }

    /** A message keeps its number apart from its text; an ack names the number it answers. */
    @Test
    public void messageAndAcknowledgementNameAddresseeAndNumber() {
        assertEquals("Message 12 to BB2BBB: Hello there", describe(decode(":BB2BBB   :Hello there{12")));
        assertEquals("Message 12 to BB2BBB acknowledged", describe(decode(":BB2BBB   :ack12")));
    }

    /** A positionless weather report: wind and gusts in mph, temperature in °F, pressure in tenths of hPa. */
    @Test
    public void weatherReportConvertsItsUnits() {
        AprsPacket weather = decode("_10090556c220s004g005t077r000p000P000h50b09900wRSW");
        assertTrue(weather instanceof WeatherTimestamp);
        String description = describe(weather);
        assertTrue(description, description.contains("wind 6.4 km/h from 220° gusts 8.0 km/h"));
        assertTrue(description, description.contains("temperature 25.0 °C"));
        assertTrue(description, description.contains("humidity 50 %, pressure 99000 Pa"));

        // ending in a known software letter (W) and its station type
        description = describe(decode("_10090556c220s004g005t077r000p000P000h50b09900WRSW"));
        assertTrue(description, description.contains("software W, station type RSW"));

        // a ULTW report's rain of the last 24 hours (tenths, hex 000C) is named as such
        description = describe(decode("$ULTW" + "0000".repeat(12) + "000C"));
        assertTrue(description, description.contains("rain last 24 h 1.2"));
    }
}
