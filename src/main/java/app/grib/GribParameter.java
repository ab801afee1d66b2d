package app.grib;

import android.content.Context;

/**
 * A fixed set of request parameters. The code is the text sent in requests, the preference key
 * toggles the parameter, and labelId is a string resource.
 */
public class GribParameter {

    public static final GribParameter WIND = new GribParameter("WIND",
            "grib_information_wind",
            2131821207);

    public static final GribParameter GUST = new GribParameter("GUST",
            "grib_information_gust",
            2131821188);

    public static final GribParameter WIND500 = new GribParameter("WIND500",
            "grib_information_wind500",
            2131821208);

    public static final GribParameter PRMSL = new GribParameter("PRMSL",
            "grib_information_prmsl",
            2131821193);

    /**
     * MSLP shares PRMSL's preference key and label, so one switch enables both wherever both
     * appear in a model.
     */
    public static final GribParameter MSLP = new GribParameter("MSLP",
            "grib_information_prmsl",
            2131821193);

    public static final GribParameter AIRTMP = new GribParameter("AIRTMP",
            "grib_information_airtmp",
            2131821202);

    /**
     * TEMP shares AIRTMP's preference key and label, so they are toggled together.
     */
    public static final GribParameter TEMP = new GribParameter("TEMP",
            "grib_information_airtmp",
            2131821202);

    public static final GribParameter SFCTMP = new GribParameter("SFCTMP",
            "grib_information_sfctmp",
            2131821204);

    public static final GribParameter TMP500 = new GribParameter("TMP500",
            "grib_information_tmp500",
            2131821203);

    public static final GribParameter WTMP = new GribParameter("WTMP",
            "grib_information_wtmp",
            2131821206);

    public static final GribParameter RAIN = new GribParameter("RAIN",
            "grib_information_rain",
            2131821192);

    public static final GribParameter APCP = new GribParameter("APCP",
            "grib_information_apcp",
            2131821184);

    public static final GribParameter WAVES = new GribParameter("WAVES",
            "grib_information_waves",
            2131821197);

    public static final GribParameter DIRPW = new GribParameter("DIRPW",
            "grib_information_dirpw",
            2131821187);

    public static final GribParameter PERPW = new GribParameter("PERPW",
            "grib_information_perpw",
            2131821191);

    public static final GribParameter WVHGT = new GribParameter("WVHGT",
            "grib_information_wvhgt",
            2131821211);

    public static final GribParameter WVDIR = new GribParameter("WVDIR",
            "grib_information_wvdir",
            2131821209);

    public static final GribParameter WVPER = new GribParameter("WVPER",
            "grib_information_wvper",
            2131821210);

    public static final GribParameter SWELL = new GribParameter("SWELL",
            "grib_information_swell",
            2131821201);

    public static final GribParameter SWDIR = new GribParameter("SWDIR",
            "grib_information_swdir",
            2131821199);

    public static final GribParameter SWPER = new GribParameter("SWPER",
            "grib_information_swper",
            2131821200);

    public static final GribParameter ICEC = new GribParameter("ICEC",
            "grib_information_icec",
            2131821189);

    public static final GribParameter ICETK = new GribParameter("ICETK",
            "grib_information_icetk",
            2131821190);

    public static final GribParameter HGT500 = new GribParameter("HGT500",
            "grib_information_hgt500",
            2131821181);

    /**
     * HGT shares HGT500's preference key and label, so they are toggled together.
     */
    public static final GribParameter HGT = new GribParameter("HGT",
            "grib_information_hgt500",
            2131821181);

    public static final GribParameter RH = new GribParameter("RH",
            "grib_information_rh",
            2131821194);

    public static final GribParameter LFTX = new GribParameter("LFTX",
            "grib_information_lftx",
            2131821182);

    public static final GribParameter CAPE = new GribParameter("CAPE",
            "grib_information_cape",
            2131821185);

    public static final GribParameter REFC = new GribParameter("REFC",
            "grib_information_refc",
            2131821198);

    public static final GribParameter ABSV = new GribParameter("ABSV",
            "grib_information_absv",
            2131821183);

    public static final GribParameter CLOUDS = new GribParameter("CLOUDS",
            "grib_information_clouds",
            2131821205);

    public static final GribParameter CURRENT = new GribParameter("CURRENT",
            "grib_information_current",
            2131821186);

    public static final GribParameter DSL_M = new GribParameter("DSL_M",
            "grib_information_dsl_m",
            2131821196);

    public static final GribParameter SALTY = new GribParameter("SALTY",
            "grib_information_salty",
            2131821195);

    private final String code;
    private final String preferenceKey;
    private final int labelId;

    /**
     * Package-private, so new parameters can only be added within this package.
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
     * The label is resolved through the given context on each call, never cached.
     */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}
