/*
 * Defines the fixed set of GRIB weather parameters as shared constants. Each constant pairs the
 * code text placed in a request with a boolean preference key that switches it on and a string
 * resource for its on-screen name. GribParameterSetting wraps these constants for a model, and
 * GribRequestUtil.getEnabledParameters reads each preference key and emits the code when that
 * preference is true. Some codes reuse another code's preference key and label, so a single toggle
 * covers both.
 */
package app.grib;

import android.content.Context;
import com.prisavia.woad.R;

public class GribParameter {

    /**
     * Arguments are, in order, the request code, the preference key read as a boolean, and the
     * string resource for the label; every constant below follows this pattern.
     */
    public static final GribParameter WIND = new GribParameter("WIND",
            "grib_information_wind",
            R.string.label_grib_information_wind);

    public static final GribParameter GUST = new GribParameter("GUST",
            "grib_information_gust",
            R.string.label_grib_information_gust);

    public static final GribParameter WIND500 = new GribParameter("WIND500",
            "grib_information_wind500",
            R.string.label_grib_information_wind500);

    public static final GribParameter PRMSL = new GribParameter("PRMSL",
            "grib_information_prmsl",
            R.string.label_grib_information_prmsl);

    /**
     * MSLP reuses PRMSL's preference key and label, so turning on that one preference makes
     * getEnabledParameters emit both codes for a model that lists both, and their display names
     * differ only in the bracketed code.
     */
    public static final GribParameter MSLP = new GribParameter("MSLP",
            "grib_information_prmsl",
            R.string.label_grib_information_prmsl);

    public static final GribParameter AIRTMP = new GribParameter("AIRTMP",
            "grib_information_airtmp",
            R.string.label_grib_information_airtmp);

    /**
     * TEMP shares AIRTMP's key and label the same way, so the two cannot be enabled separately.
     */
    public static final GribParameter TEMP = new GribParameter("TEMP",
            "grib_information_airtmp",
            R.string.label_grib_information_airtmp);

    public static final GribParameter SFCTMP = new GribParameter("SFCTMP",
            "grib_information_sfctmp",
            R.string.label_grib_information_sfctmp);

    public static final GribParameter TMP500 = new GribParameter("TMP500",
            "grib_information_tmp500",
            R.string.label_grib_information_tmp500);

    public static final GribParameter WTMP = new GribParameter("WTMP",
            "grib_information_wtmp",
            R.string.label_grib_information_wtmp);

    public static final GribParameter RAIN = new GribParameter("RAIN",
            "grib_information_rain",
            R.string.label_grib_information_rain);

    public static final GribParameter APCP = new GribParameter("APCP",
            "grib_information_apcp",
            R.string.label_grib_information_apcp);

    public static final GribParameter WAVES = new GribParameter("WAVES",
            "grib_information_waves",
            R.string.label_grib_information_waves);

    public static final GribParameter DIRPW = new GribParameter("DIRPW",
            "grib_information_dirpw",
            R.string.label_grib_information_dirpw);

    public static final GribParameter PERPW = new GribParameter("PERPW",
            "grib_information_perpw",
            R.string.label_grib_information_perpw);

    public static final GribParameter WVHGT = new GribParameter("WVHGT",
            "grib_information_wvhgt",
            R.string.label_grib_information_wvhgt);

    public static final GribParameter WVDIR = new GribParameter("WVDIR",
            "grib_information_wvdir",
            R.string.label_grib_information_wvdir);

    public static final GribParameter WVPER = new GribParameter("WVPER",
            "grib_information_wvper",
            R.string.label_grib_information_wvper);

    public static final GribParameter SWELL = new GribParameter("SWELL",
            "grib_information_swell",
            R.string.label_grib_information_swell);

    public static final GribParameter SWDIR = new GribParameter("SWDIR",
            "grib_information_swdir",
            R.string.label_grib_information_swdir);

    public static final GribParameter SWPER = new GribParameter("SWPER",
            "grib_information_swper",
            R.string.label_grib_information_swper);

    public static final GribParameter ICEC = new GribParameter("ICEC",
            "grib_information_icec",
            R.string.label_grib_information_icec);

    public static final GribParameter ICETK = new GribParameter("ICETK",
            "grib_information_icetk",
            R.string.label_grib_information_icetk);

    public static final GribParameter HGT500 = new GribParameter("HGT500",
            "grib_information_hgt500",
            R.string.label_grib_information_hgt500);

    /**
     * HGT shares HGT500's key and label, so both follow one preference.
     */
    public static final GribParameter HGT = new GribParameter("HGT",
            "grib_information_hgt500",
            R.string.label_grib_information_hgt500);

    public static final GribParameter RH = new GribParameter("RH",
            "grib_information_rh",
            R.string.label_grib_information_rh);

    public static final GribParameter LFTX = new GribParameter("LFTX",
            "grib_information_lftx",
            R.string.label_grib_information_lftx);

    public static final GribParameter CAPE = new GribParameter("CAPE",
            "grib_information_cape",
            R.string.label_grib_information_cape);

    public static final GribParameter REFC = new GribParameter("REFC",
            "grib_information_refc",
            R.string.label_grib_information_refc);

    public static final GribParameter ABSV = new GribParameter("ABSV",
            "grib_information_absv",
            R.string.label_grib_information_absv);

    public static final GribParameter CLOUDS = new GribParameter("CLOUDS",
            "grib_information_clouds",
            R.string.label_grib_information_clouds);

    public static final GribParameter CURRENT = new GribParameter("CURRENT",
            "grib_information_current",
            R.string.label_grib_information_current);

    public static final GribParameter DSL_M = new GribParameter("DSL_M",
            "grib_information_dsl_m",
            R.string.label_grib_information_dsl_m);

    public static final GribParameter SALTY = new GribParameter("SALTY",
            "grib_information_salty",
            R.string.label_grib_information_salty);

    /**
     * Text emitted into the request's parameter list and shown in brackets by
     * GribParameterSetting.getDisplayName.
     */
    private final String code;
    /**
     * Read with getBoolean and a false default, so a parameter stays off until its preference has
     * been stored as true.
     */
    private final String preferenceKey;
    /**
     * String resource id, resolved only when getLabel is called.
     */
    private final int labelId;

    /**
     * Package-private, so instances can be created only from app.grib.
     */
    GribParameter(String code, String preferenceKey, int labelId) {
        this.code = code;
        this.preferenceKey = preferenceKey;
        this.labelId = labelId;
    }

    public String getCode() {
        return code;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    /**
     * Resolves the label through the given Context on each call, so the text follows that
     * context's current resources, such as its locale.
     */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}
