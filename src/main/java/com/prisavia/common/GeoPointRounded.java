package com.prisavia.common;

/**
 * A distance in kilometres and a bearing in radians, as CoordinateUtils.distanceBearingTo returns
 * them; the getters round to whole kilometres and whole degrees.
 */
public class GeoPointRounded {
    private final double distance;
    private final double bearingRadians;

    public GeoPointRounded(double distance, double bearingRadians) {
        this.distance = distance;
        this.bearingRadians = bearingRadians;
    }

    /** The distance in whole kilometres. */
    public int getLatitude() {
        return (int) Math.round(distance);
    }

    /** The bearing in whole degrees, clockwise from north. */
    public int getLongitudeDegrees() {
        return (int) Math.round(Math.toDegrees(bearingRadians));
    }
}
