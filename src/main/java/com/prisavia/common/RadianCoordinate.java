package com.prisavia.common;

/**
 * A position as latitude and longitude in radians, as CoordinateUtils.gridToLatLon returns it.
 */
public class RadianCoordinate {
    private final double latitudeRadians;
    private final double longitudeRadians;

    public RadianCoordinate(double latitudeRadians, double longitudeRadians) {
        this.latitudeRadians = latitudeRadians;
        this.longitudeRadians = longitudeRadians;
    }

    public double getLatitudeRadians() {
        return latitudeRadians;
    }

    public double getLongitudeRadians() {
        return longitudeRadians;
    }

    public double getLatitudeDegrees() {
        return Math.toDegrees(latitudeRadians);
    }

    public double getLongitudeDegrees() {
        return Math.toDegrees(longitudeRadians);
    }
}
