package app.grib;

import android.content.SharedPreferences;

/**
 * A model that gives its forecast for one point, as a table of times.
 */
public abstract class GribFixedModel extends GribModel {

    GribFixedModel(String code, String requestName, String displayName, float minIntervalHours,
                   int maxDurationHours, GribParameterSetting... parameterSettings) {
        super(code, requestName, displayName, minIntervalHours, maxDurationHours, parameterSettings);
    }

    /**
     * @return Days and interval hours from the stored duration and interval, e.g. "3,6" for 72 and
     * 6 hours.
     */
    public static String fixedParameters(SharedPreferences prefs, GribModel model) {
        float duration = Math.min(readFloat(prefs, "grib_duration_hours", 72f), model.getMaxDurationHours(168));
        float interval = Math.max(readFloat(prefs, "grib_interval_hours", 6f), model.getMinIntervalHours(1f));
        return Math.max(Math.round(duration / 24f), 1) + "," + Math.round(interval);
    }

    /** About twelve characters of text for every time and parameter asked for. */
    @Override
    public int getStorageSize(SharedPreferences prefs) {
        int parameters = Math.max(GribRequestUtil.getEnabledParameters(prefs, this).size(), 1);
        return timeCount(prefs, this) * (parameters + 1) * 12;
    }
}
