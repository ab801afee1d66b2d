package app.grib;

/**
 * The model GFS at one point.
 */
public class GribSpotModelA extends GribFixedModel {

    public GribSpotModelA() {
        super("SPOT_GFS", "spot", "GFS (point)", 1f, 168,
                mandatory(GribParameter.WIND), mandatory(GribParameter.PRMSL), optional(GribParameter.GUST),
                optional(GribParameter.AIRTMP), optional(GribParameter.RAIN), optional(GribParameter.WAVES),
                optional(GribParameter.CAPE), optional(GribParameter.LFTX), optional(GribParameter.CLOUDS));
    }
}
