package app.gps;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The external GPS sources that deliver NMEA sentences, by the type name stored in the preference
 * gps_interfaces.
 */
public final class LocationProviders {

    private LocationProviders() {
    }

    /**
     * @return A new instance of every external source, in the order the settings list them.
     */
    private static List<NmeaGpsSource> all() {
        List<NmeaGpsSource> sources = new ArrayList<>(5);
        sources.add(new UsbSerialGpsSource());
        sources.add(new BluetoothGpsSource());
        sources.add(new TcpIpGpsSource());
        sources.add(new UdpBroadcastGpsSource());
        sources.add(new WebSocketGpsSource());
        return sources;
    }

    /**
     * @param typeName The type name of a source, as stored in gps_interfaces.
     * @return A new source of that type, or null for an unknown name.
     */
    public static NmeaGpsSource findProvider(final String typeName) {
        for (NmeaGpsSource source : all()) {
            if (source.getTypeName().equals(typeName)) {
                return source;
            }
        }
        return null;
    }

    /**
     * @return The settings screen of the source with that type name, or null for an unknown name.
     */
    public static SettingsPreferenceFragment getPreferenceFor(final String typeName) {
        NmeaGpsSource source = findProvider(typeName);
        return source != null ? source.getSettings() : null;
    }

    /**
     * @return The label of the source and where it reads from, e.g. "TCP/IP 127.0.0.1:2947".
     */
    public static String getSummary(final SharedPreferences preferences, final Context context, final String typeName) {
        NmeaGpsSource source = findProvider(typeName);
        if (source == null) {
            return "-";
        }
        return source.getLabel(context) + " " + source.getSourceName(preferences, context);
    }

    /**
     * @return The labels of the sources, shown as the entries of gps_interfaces.
     */
    public static List<String> getStatuses(final Context context) {
        List<String> labels = new ArrayList<>(5);
        for (NmeaGpsSource source : all()) {
            labels.add(source.getLabel(context));
        }
        return labels;
    }

    /**
     * @return The type names of the sources, stored as the values of gps_interfaces.
     */
    public static List<String> getNames() {
        List<String> names = new ArrayList<>(5);
        for (NmeaGpsSource source : all()) {
            names.add(source.getTypeName());
        }
        return names;
    }
}
