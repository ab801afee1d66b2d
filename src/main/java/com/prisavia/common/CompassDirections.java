package com.prisavia.common;

import android.content.Context;

import com.prisavia.woad.R;

/**
 * Names of the 16 compass points.
 */
public final class CompassDirections {
    private CompassDirections() {
    }

    /**
     * The compass point nearest to a direction in degrees clockwise from north, e.g. 0 N, 22.5 NNE,
     * 350 N, -90 W.
     */
    public static String getCompassDirection(Context context, double degrees) {
        String[] points = context.getResources().getStringArray(R.array.compass_points);
        double normalized = ((degrees % 360) + 360) % 360;
        int index = (int) Math.round(normalized / 22.5) % 16;
        return points[index];
    }
}
