package app.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaParserTest {
    private static final String RMC = "GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W";

    private static String withChecksum(String payload) {
        int sum = 0;
        for (char c : payload.toCharArray())
            sum ^= c;
        return payload + String.format("*%02X", sum);
    }

    @Test
    public void rmcGivesPositionSpeedAndDate() {
        NmeaParser parser = new NmeaParser();
        assertTrue(parser.parse(withChecksum(RMC), null));
        assertEquals(48.1173, parser.getLatitude(), 1e-4);
        assertEquals(-11.516667, parser.getLongitude(), 1e-4);
        assertEquals(22.4, parser.getSpeedOverGround(), 1e-9);
        assertEquals(1994, parser.getDate().get(java.util.Calendar.YEAR));
    }

    @Test
    public void ggaGivesAltitudeAndAMissingChecksumIsAccepted() {
        NmeaParser parser = new NmeaParser();
        assertTrue(parser.parse("GPGGA,123519,4807.038,S,01131.000,E,1,08,0.9,545.4,M,46.9,M,,", null));
        assertEquals(-48.1173, parser.getLatitude(), 1e-4);
        assertEquals(545.4, parser.getAltitude(), 1e-9);
    }

    @Test
    public void badChecksumOrUnknownTalkerChangesNothing() {
        NmeaParser parser = new NmeaParser();
        String good = withChecksum(RMC);
        assertFalse(parser.parse(good.substring(0, good.length() - 2) + "00", null));
        assertFalse(parser.parse(withChecksum("XXRMC" + RMC.substring(5)), null));
        assertNull(parser.getLatitude());
    }
}
