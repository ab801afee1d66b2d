package com.prisavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the channel list's distance and bearing and the shown positions rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateRulesTest {
    @Test
    public void gridSquareGivesItsSouthWestCorner() {
        RadianCoordinate jn58td = CoordinateUtils.gridToLatLon("JN58td");
        // J 0°, 5 10°, t 19 x 5' ; N 40°, 8 8°, d 3 x 2.5'
        assertEquals(11 + 35 / 60.0, jn58td.getLongitudeDegrees(), 1e-9);
        assertEquals(48 + 7.5 / 60.0, jn58td.getLatitudeDegrees(), 1e-9);
        assertEquals(CoordinateUtils.gridToLatLon("JN58TD").getLatitudeRadians(), jn58td.getLatitudeRadians(), 0);
        assertNull(CoordinateUtils.gridToLatLon("SS00"));
        assertNull(CoordinateUtils.gridToLatLon(""));
    }

    @Test
    public void distanceAndBearingBetweenSquares() {
        RadianCoordinate origin = CoordinateUtils.gridToLatLon("JJ00");
        GeoPointRounded north = CoordinateUtils.distanceBearingTo(origin, "JJ01");
        assertEquals(111, north.getLatitude());
        assertEquals(0, north.getLongitudeDegrees());
        GeoPointRounded west = CoordinateUtils.distanceBearingTo(origin, "IJ90");
        assertEquals(222, west.getLatitude());
        assertEquals(270, west.getLongitudeDegrees());
        GeoPointRounded south = CoordinateUtils.distanceBearingTo(origin, "JI09");
        assertEquals(180, south.getLongitudeDegrees());
        GeoPointRounded southEast = CoordinateUtils.distanceBearingTo(origin, "JI19");
        assertEquals(248, southEast.getLatitude());
        assertEquals(117, southEast.getLongitudeDegrees());
        assertEquals(0, CoordinateUtils.distanceBearingTo(origin, "JJ00").getLatitude());
        assertNull(CoordinateUtils.distanceBearingTo(origin, "bad"));
        assertNull(CoordinateUtils.distanceBearingTo(null, "JJ01"));
    }

    @Test
    public void squareSizeShownForChannelsInTheSameSquare() {
        assertEquals(248, CoordinateUtils.gridResolution("JJ00"));
        assertEquals(1, CoordinateUtils.gridResolution(""));
    }

    @Test
    public void secondsRoundBeforeTheMinutesAreSplitOff() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("11°31'00.00\"E", CoordinateUtils.formatLongitudeAccuracy(11.516666, null, context));
        assertEquals("48°08'00.00\"S", CoordinateUtils.formatLatitudeAccuracy(-48.133333, null, context));
        // minutes too, in hundredths and to the nearest ten
        assertEquals("46-0.00N 12-0.00E", CoordinateUtils.formatLatLonDms(45.99999, 11.99999, context));
        assertEquals("46°00'N 12°00'E", CoordinateUtils.formatCoordinates(45.95, 11.95, app.aprs.PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES, context));
    }
}
