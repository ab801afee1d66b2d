/*
 * Shared animation helpers: a set of ready-made time interpolators kept as constants, plus linear
 * blending functions that map a 0..1 fraction onto a value range, either directly or clamped to a
 * window of the fraction.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class Interpolators {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator firstCustomInterpolator = new app.interpolator.FirstCustomInterpolator();
    public static final TimeInterpolator secondCustomInterpolator = new app.interpolator.SecondCustomInterpolator();
    public static final TimeInterpolator thirdCustomInterpolator = new app.interpolator.ThirdCustomInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public static float lerp(float fromValue, float toValue, float interpolation) {
        return fromValue + (interpolation * (toValue - fromValue));
    }

    /**
     * Maps the [fromInterpolation, toInterpolation] window onto 0..1 before blending and holds the
     * end values outside it. For example, window 0.2..0.6 with 0.4 blends at 0.5, and equal window
     * ends never reach the division.
     */
    public static float interpolateClamped(float fromValue, float toValue, float fromInterpolation, float toInterpolation, float interpolation) {
        if (interpolation <= fromInterpolation) return fromValue;
        else if (interpolation >= toInterpolation) return toValue;
        else return lerp(fromValue, toValue, (interpolation - fromInterpolation) / (toInterpolation - fromInterpolation));
    }
    public static int lerpInt(int fromValue, int toValue, float interpolation) {
        return fromValue + Math.round(interpolation * (toValue - fromValue));
    }
}
