package com.prisavia.common;

/**
 * Distance and bearing between two points, as CoordinateUtils.distanceBearingTo returns them:
 * made from kilometres and radians, read as whole kilometres (getLatitude) and whole degrees
 * clockwise from north (getLongitudeDegrees).
 */
public class GeoPointRounded {
    private final double distanceKilometers;
    private final double bearingRadians;

    public GeoPointRounded(double distanceKilometers, double bearingRadians) {
        this.distanceKilometers = distanceKilometers;
        this.bearingRadians = bearingRadians;
    }

    /** The distance in whole kilometres. */
    public int getLatitude() {
        return (int) Math.round(distanceKilometers);
    }

    /** The bearing in whole degrees, 0 to 359. */
    public int getLongitudeDegrees() {
        return (int) Math.round(Math.toDegrees(bearingRadians)) % 360;
    }
}
