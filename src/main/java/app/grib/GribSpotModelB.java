package app.grib;

/**
 * The model ECMWF at one point.
 */
public class GribSpotModelB extends GribFixedModel {

    public GribSpotModelB() {
        super("SPOT_ECMWF", "spot:ECMWF", "ECMWF (point)", 3f, 168,
                mandatory(GribParameter.WIND), mandatory(GribParameter.MSLP), optional(GribParameter.GUST),
                optional(GribParameter.TEMP), optional(GribParameter.RAIN), optional(GribParameter.WAVES));
    }
}
