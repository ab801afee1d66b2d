package app.grib;

/**
 * The rapid refresh model HRRR, on a grid.
 */
public class GribAreaModelG extends GribGridModel {

    public GribAreaModelG() {
        super("AREA_HRRR", "HRRR", "HRRR (North America)", new float[]{0.03f, 0.1f, 0.25f}, 0.25f, 48,
                mandatory(GribParameter.WIND), optional(GribParameter.GUST), optional(GribParameter.PRMSL),
                optional(GribParameter.SFCTMP), optional(GribParameter.RAIN), optional(GribParameter.REFC));
    }
}
