package app.grib;

/**
 * The wave model WaveWatch III, on a grid.
 */
public class GribAreaModelD extends GribGridModel {

    public GribAreaModelD() {
        super("AREA_WW3", "WW3", "WaveWatch III (waves)", new float[]{0.5f, 1f}, 3f, 168,
                mandatory(GribParameter.WAVES), optional(GribParameter.WIND), optional(GribParameter.DIRPW),
                optional(GribParameter.PERPW), optional(GribParameter.WVHGT), optional(GribParameter.WVDIR),
                optional(GribParameter.WVPER), optional(GribParameter.SWELL), optional(GribParameter.SWDIR),
                optional(GribParameter.SWPER));
    }
}
