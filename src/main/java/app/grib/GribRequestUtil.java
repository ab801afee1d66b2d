/*
 * Turns saved GRIB preferences into a one-line request string and estimates its download size.
 * Both entry points first pick a model with getSelectedModel, which reads the request type and
 * then the area or spot model code, and returns the first matching entry from areaModels or
 * spotModels. buildRequestString then appends the model's request name, a coordinate part, a grid
 * or fixed part, and the codes from getEnabledParameters, separated by '|'. getStorageSizeKb and
 * buildRequestString return 0 or an empty string when prefs or context is null or no model code
 * matches.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;
import com.prisavia.woad.R;

public abstract class GribRequestUtil {
    /**
     * Lookup order matters: getSelectedModel returns the first entry whose getCode equals the
     * stored code, so a duplicated code would hide later entries.
     */
    public static final GribModel[] areaModels = {
            new GribAreaModelA(),
            new GribAreaModelB(),
            new GribAreaModelC(),
            new GribAreaModelD(),
            new GribAreaModelE(),
            new GribAreaModelF(),
            new GribAreaModelG(),
    };
    public static final GribModel[] spotModels = {
            new GribSpotModelA(),
            new GribSpotModelB(),
    };

    /**
     * Integer division truncates: a model reporting 1500 bytes gives 1, and anything under 1024
     * gives 0, the same as the no-model result.
     */
    public static int getStorageSizeKb(SharedPreferences prefs, Context context) {
        if ((prefs != null) && (context != null)) {
            GribModel model = getSelectedModel(prefs, context);
            if (model != null) {
                return model.getStorageSize(prefs) / 1024;
            }
        }
        return 0;
    }

    /**
     * Does not check prefs or context for null; the two public callers here check first.
     */
    public static GribModel getSelectedModel(SharedPreferences prefs, Context context) {
        String requestType = prefs.getString("grib_request_type", context.getString(R.string.grib_request_area_item));
        String selectedModel;
        GribModel[] availableModels;
        // Only an exact match with the spot item string selects spot models; the area item, or any
        // other stored value, falls through to area models.
        if (requestType.equals(context.getString(R.string.grib_request_spot_item))) {
            selectedModel = prefs.getString("grib_spot_model_type", "SPOT_GFS");
            availableModels = spotModels;
        } else {
            selectedModel = prefs.getString("grib_area_model_type", "AREA_GFS");
            availableModels = areaModels;
        }
        for (GribModel model : availableModels) {
            if (selectedModel.equals(model.getCode())) {
                return model;
            }
        }
        return null;
    }

    /**
     * Preferences decide which codes are included. An unset key counts as false. The setting's own
     * enabled flag is not consulted. Codes keep the order of model.getParameterSettings().
     */
    public static List getEnabledParameters(SharedPreferences prefs, GribModel model) {
        List enabledParameters = new ArrayList(2);
        for (GribParameterSetting setting : model.getParameterSettings()) {
            if (prefs.getBoolean(setting.getParameter().getPreferenceKey(), false)) {
                enabledParameters.add(setting.getParameter().getCode());
            }
        }
        return enabledParameters;
    }

    /**
     * Result shapes: for a grid model "send NAME:S,N,W,E|sp,sp|gridParams|codes", for other models
     * "send NAME:lat,lon|fixedParams|codes".
     */
    public static String buildRequestString(SharedPreferences prefs, Context context) {
        StringBuilder request = new StringBuilder(12);
        if ((prefs != null) && (context != null)) {
            GribModel model = getSelectedModel(prefs, context);
            if (model != null) {
                // Grid spacing stays as stored text, default "0.5", and is written twice without
                // parsing.
                String gridSpacing = prefs.getString("grib_grid_spacing",
                        String.valueOf(0.5));
                boolean usePositionReport = prefs.getBoolean("grib_location_use_position_report",
                        false);
                request.append("send ");
                request.append(model.getRequestName());
                request.append(":");
                long latitudeValue;
                long longitudeValue;

                if (usePositionReport) {
                    // Coordinates are stored as the raw bits of a double in a long preference; the
                    // Long.MAX_VALUE default marks a missing value.
                    latitudeValue = prefs.getLong("position_report_latitude", Long.MAX_VALUE);
                    longitudeValue = prefs.getLong("position_report_longitude", Long.MAX_VALUE);
                } else {
                    latitudeValue = prefs.getLong("grib_request_latitude", Long.MAX_VALUE);
                    longitudeValue = prefs.getLong("grib_request_longitude", Long.MAX_VALUE);
                }

                // Both values must be present; if either is missing, the placeholder in the else
                // branch is used.
                if ((latitudeValue != Long.MAX_VALUE) && (longitudeValue != Long.MAX_VALUE)) {
                    double latitude = Double.longBitsToDouble(latitudeValue);
                    double longitude = Double.longBitsToDouble(longitudeValue);
                    if (model instanceof GribGridModel) {
                        String gridExtent = prefs.getString("grib_grid_extent",
                                String.valueOf(2.0));
                        double gridExtentValue;
                        try {
                            gridExtentValue = Double.parseDouble(gridExtent);
                        } catch (NumberFormatException e) {
                            gridExtentValue = 2.0;
                        }
                        // Halving centres the box on the position: latitude 45, longitude 10 and
                        // extent 2.0 give S 44, N 46, W 9, E 11.
                        gridExtentValue = gridExtentValue / 2;
                        double latitudeN = latitude + gridExtentValue;
                        // Latitudes are clamped to the poles, so latitude 89.5 with extent 2.0
                        // gives N 90.0; longitudes are neither clamped nor wrapped, so longitude
                        // 179.5 gives E 180.5.
                        if (latitudeN > 90.0) {
                            latitudeN = 90.0;
                        }
                        double latitudeS = latitude - gridExtentValue;
                        if (latitudeS < -90.0) {
                            latitudeS = -90.0;
                        }
                        double longitudeW = longitude - gridExtentValue;
                        double longitudeE = longitude + gridExtentValue;
                        CoordinateUtils.appendLatitudeDecimal(request, latitudeS, context);
                        request.append(",");
                        CoordinateUtils.appendLatitudeDecimal(request, latitudeN, context);
                        request.append(",");
                        CoordinateUtils.appendLongitudeDecimal(request, longitudeW, context);
                        request.append(",");
                        CoordinateUtils.appendLongitudeDecimal(request, longitudeE, context);
                    } else if (model instanceof GribFixedModel) {
                        CoordinateUtils.appendLatitudeDecimal(request, latitude, context);
                        request.append(",");
                        CoordinateUtils.appendLongitudeDecimal(request, longitude, context);
                    }
                } else {
                    if (model instanceof GribGridModel) {
                        request.append("3S,3N,3W,3E");
                    } else if (model instanceof GribFixedModel) {
                        request.append("0N,0E");
                    }
                }

                request.append("|");
                if (model instanceof GribGridModel) {
                    request.append(gridSpacing);
                    request.append(",");
                    request.append(gridSpacing);
                    request.append("|");
                    request.append(String.join(",", GribGridModel.gridParameters(prefs, model)));
                    request.append("|");
                } else {
                    request.append(GribFixedModel.fixedParameters(prefs, model));
                    request.append("|");
                }
                // Enabled codes come last; if none are enabled, the string ends with the '|' just
                // appended.
                request.append(String.join(",", GribRequestUtil.getEnabledParameters(prefs, model)));
            }
        }
        return request.toString();
    }
}
