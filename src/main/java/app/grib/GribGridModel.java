package app.grib;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A model that gives its forecast on a grid over an area around the position.
 */
public abstract class GribGridModel extends GribModel {

    private final float[] gridSpacings;

    GribGridModel(String code, String requestName, String displayName, float[] gridSpacings,
                  float minIntervalHours, int maxDurationHours, GribParameterSetting... parameterSettings) {
        super(code, requestName, displayName, minIntervalHours, maxDurationHours, parameterSettings);
        this.gridSpacings = gridSpacings;
    }

    /** @return The grid spacings in degrees the model offers, finest first. */
    public float[] getGridSpacings() {
        return gridSpacings;
    }

    /**
     * @return The forecast times in hours from the stored interval and duration, e.g. 0, 6, ... 72;
     * whole hours are written without a decimal.
     */
    public static List<String> gridParameters(SharedPreferences prefs, GribModel model) {
        float interval = Math.max(readFloat(prefs, "grib_interval_hours", 6f), model.getMinIntervalHours(0.25f));
        int count = timeCount(prefs, model);
        List<String> times = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float hours = i * interval;
            times.add(hours == Math.round(hours) ? String.valueOf(Math.round(hours))
                    : String.format(Locale.US, "%s", hours));
        }
        return times;
    }

    /** Two bytes a value, for every grid point, time and parameter asked for. */
    @Override
    public int getStorageSize(SharedPreferences prefs) {
        float spacing = readFloat(prefs, "grib_grid_spacing", 0.5f);
        float extent = readFloat(prefs, "grib_grid_extent", 2f);
        int points = (int) (extent / spacing) + 1;
        int parameters = Math.max(GribRequestUtil.getEnabledParameters(prefs, this).size(), 1);
        return points * points * timeCount(prefs, this) * parameters * 2;
    }
}
