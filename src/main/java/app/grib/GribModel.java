package app.grib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A forecast model that GRIB data can be requested from: its code (stored in the preferences), the
 * name the request uses, the parameters it offers and the time steps it allows.
 */
public abstract class GribModel {

    private final String code;
    private final String requestName;
    private final String displayName;
    private final float minIntervalHours;
    private final int maxDurationHours;
    private final GribParameterSetting[] parameterSettings;

    GribModel(String code, String requestName, String displayName, float minIntervalHours,
              int maxDurationHours, GribParameterSetting... parameterSettings) {
        this.code = code;
        this.requestName = requestName;
        this.displayName = displayName;
        this.minIntervalHours = minIntervalHours;
        this.maxDurationHours = maxDurationHours;
        this.parameterSettings = parameterSettings;
    }

    /** A parameter the user may leave out. */
    static GribParameterSetting optional(GribParameter parameter) {
        return new GribParameterSetting(parameter, false);
    }

    /** A parameter every request of the model includes. */
    static GribParameterSetting mandatory(GribParameter parameter) {
        return new GribParameterSetting(parameter, true);
    }

    /** @return The value stored in grib_area_model_type or grib_spot_model_type. */
    public String getCode() {
        return code;
    }

    /** @return The model's name in the request, e.g. "GFS" in "send GFS:...". */
    public String getRequestName() {
        return requestName;
    }

    public String getDisplayName(Context context) {
        return displayName;
    }

    public GribParameterSetting[] getParameterSettings() {
        return parameterSettings;
    }

    /** @return The shortest interval between forecasts, or the given value when it is shorter. */
    public float getMinIntervalHours(float shortest) {
        return Math.max(minIntervalHours, shortest);
    }

    /** @return The longest forecast, or the given value when it is shorter. */
    public int getMaxDurationHours(int longest) {
        return Math.min(maxDurationHours, longest);
    }

    static float readFloat(SharedPreferences prefs, String key, float defaultValue) {
        try {
            return Float.parseFloat(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** @return The number of forecast times the stored interval and duration give. */
    static int timeCount(SharedPreferences prefs, GribModel model) {
        float interval = Math.max(readFloat(prefs, "grib_interval_hours", 6f), model.getMinIntervalHours(0.25f));
        float duration = Math.min(readFloat(prefs, "grib_duration_hours", 72f), model.getMaxDurationHours(168));
        return (int) (duration / interval) + 1;
    }

    /** @return The estimated size in bytes of the file the stored request gives. */
    public abstract int getStorageSize(SharedPreferences prefs);
}
