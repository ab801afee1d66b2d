package app.grib;

/**
 * The global model ICON, on a grid.
 */
public class GribAreaModelC extends GribGridModel {

    public GribAreaModelC() {
        super("AREA_ICON", "ICON", "ICON (global)", new float[]{0.25f, 0.5f, 1f}, 3f, 168,
                mandatory(GribParameter.WIND), mandatory(GribParameter.PRMSL), optional(GribParameter.GUST),
                optional(GribParameter.AIRTMP), optional(GribParameter.APCP), optional(GribParameter.CLOUDS),
                optional(GribParameter.CAPE), optional(GribParameter.HGT));
    }
}
