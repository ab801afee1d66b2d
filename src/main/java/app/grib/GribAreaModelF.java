package app.grib;

/**
 * The regional model COAMPS, on a grid.
 */
public class GribAreaModelF extends GribGridModel {

    public GribAreaModelF() {
        super("AREA_COAMPS", "COAMPS", "COAMPS (regional)", new float[]{0.2f, 0.5f, 1f}, 1f, 72,
                mandatory(GribParameter.WIND), mandatory(GribParameter.PRMSL), optional(GribParameter.AIRTMP),
                optional(GribParameter.RAIN));
    }
}
