package app.aprs;

import android.content.Context;

/**
 * Data that follows the position in a report (wind, PHG, range, DF strength, weather); each kind
 * describes itself through the report's field formatters.
 */
public abstract class AprsExtension {
    public abstract void describe(AprsPacket report, StringBuilder sb, Context context);
}
