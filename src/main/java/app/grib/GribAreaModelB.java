package app.grib;

/**
 * The global model ECMWF, on a grid.
 */
public class GribAreaModelB extends GribGridModel {

    public GribAreaModelB() {
        super("AREA_ECMWF", "ECMWF", "ECMWF (global)", new float[]{0.25f, 0.5f, 1f}, 3f, 168,
                mandatory(GribParameter.WIND), mandatory(GribParameter.MSLP), optional(GribParameter.GUST),
                optional(GribParameter.TEMP), optional(GribParameter.RAIN), optional(GribParameter.CAPE),
                optional(GribParameter.HGT500), optional(GribParameter.WAVES));
    }
}
