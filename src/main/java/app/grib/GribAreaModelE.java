package app.grib;

/**
 * The ocean model RTOFS (currents, sea temperature), on a grid.
 */
public class GribAreaModelE extends GribGridModel {

    public GribAreaModelE() {
        super("AREA_RTOFS", "RTOFS", "RTOFS (ocean)", new float[]{0.1f, 0.25f, 0.5f}, 24f, 144,
                mandatory(GribParameter.CURRENT), optional(GribParameter.WTMP), optional(GribParameter.SALTY),
                optional(GribParameter.DSL_M), optional(GribParameter.ICEC), optional(GribParameter.ICETK));
    }
}
