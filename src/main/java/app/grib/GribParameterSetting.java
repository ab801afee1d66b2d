/*
 * Pairs a GribParameter with an enabled flag; getDisplayName gives the label followed by the code
 * in brackets, so label text L and code GUST give "L [GUST]".
 */
package app.grib;

import android.content.Context;

public class GribParameterSetting {

    private final GribParameter parameter;
    private final boolean enabled;

    GribParameterSetting(GribParameter parameter, boolean enabled) {
        this.parameter = parameter;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName(Context context) {
        return parameter.getLabel(context) + " [" + parameter.getCode() + "]";
    }

    public GribParameter getParameter() {
        return parameter;
    }
}
