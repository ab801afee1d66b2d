package com.prisavia.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompassDirectionsTest {
    @Test
    public void nearestOfSixteenPointsWrapsAroundNorth() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("N", CompassDirections.getCompassDirection(context, 0));
        assertEquals("NNE", CompassDirections.getCompassDirection(context, 22.5));
        assertEquals("E", CompassDirections.getCompassDirection(context, 95));
        assertEquals("SW", CompassDirections.getCompassDirection(context, 230));
        assertEquals("N", CompassDirections.getCompassDirection(context, 355));
        assertEquals("W", CompassDirections.getCompassDirection(context, -90));
    }
}
