package app.grib;

/**
 * The global model GFS, on a grid.
 */
public class GribAreaModelA extends GribGridModel {

    public GribAreaModelA() {
        super("AREA_GFS", "GFS", "GFS (global)", new float[]{0.25f, 0.5f, 1f, 2f}, 3f, 168,
                mandatory(GribParameter.WIND), mandatory(GribParameter.PRMSL), optional(GribParameter.GUST),
                optional(GribParameter.AIRTMP), optional(GribParameter.RAIN), optional(GribParameter.CAPE),
                optional(GribParameter.LFTX), optional(GribParameter.CLOUDS), optional(GribParameter.RH),
                optional(GribParameter.HGT500), optional(GribParameter.WIND500), optional(GribParameter.TMP500),
                optional(GribParameter.ABSV));
    }
}
