/*
 * Keeps one prototype instance of each transport, built once at class load, and answers lookups by
 * transport id against that list: labels, ids, settings fragments and settings summaries. create
 * asks a matching prototype for a session-specific instance through createFor and records that
 * instance in activeTransports. findActive searches only those recorded instances, and release
 * removes one. Both lists are static, so every caller shares them.
 */
package app.alravex;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.SessionBase;
import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TransportRegistry {
    private static final List transports = new ArrayList(2);
    private static final List activeTransports = new ArrayList(1);

    /* Populate the list of available transports. We will show them in this order. */
    static {
        // The order of these adds is the order getTitles and getIds return, so index i of one list
        // matches index i of the other.
        transports.add(new TcpipHardwareLayer());
        transports.add(new UsbTncTransport());
    }

    /**
     * A null id throws here, because equals is called on id. An unknown id returns null and
     * records nothing. Each successful call records a new instance, which stays in
     * activeTransports until release is called with it.
     */
    public static HardwareLayer create(TorsavoSession session, String id, WoADService context, PreferenceMap settings) {
        // Create the specified transport and return the instance to the caller
        HardwareLayer result = null;
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            if (id.equals(layer.getTransportId())) {
                result = layer.createFor(session, context, settings);
                activeTransports.add(result);
                break;
            }
        }
        return result;
    }

    /**
     * Only the first active instance whose id and settings both match is considered. If the
     * session is not a P2P packet client, the break returns null without looking at later entries.
     */
    public static HardwareLayer findActive(TorsavoSession session, String id, PreferenceMap settings) {
        // Locate an existing transport instance for the specified session
        Iterator it = activeTransports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            if (id.equals(layer.getTransportId())) {
                // Does the layer have matching settings?
                if (layer.matchesSettings(settings)) {
                    // We only re-use active P2P connections
                    if (session.getSessionMode() == SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT) {
                        return layer;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Returns the shared prototype, not a session instance. A null or unknown name gives null.
     */
    public static HardwareLayer find(String name) {
        if (name != null) {
            Iterator it = transports.iterator();
            while (it.hasNext()) {
                HardwareLayer layer = (HardwareLayer) it.next();
                if (name.equals(layer.getTransportId())) {
                    return layer;
                }
            }
        }
        return null;
    }

    public static SettingsPreferenceFragment getPreferences(String id) {
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            // The comparison runs on the layer's id, so a null id simply matches nothing and the
            // method returns null.
            if (layer.getTransportId().equals(id)) {
                return layer.createSettingsFragment();
            }
        }
        return null;
    }

    /**
     * An unknown transport id yields an empty string rather than null.
     */
    public static String getAddress(SharedPreferences settings, Context context, String transport) {
        String result = "";
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            if (layer.getTransportId().equals(transport)) {
                result = layer.describeSettings(settings, context);
                break;
            }
        }
        return result;
    }

    public static String getTitle(Context context, String id) {
        String result = "";
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            if (layer.getTransportId().equals(id)) {
                result = layer.getLabel(context);
                break;
            }
        }
        return result;
    }

    public static List getTitles(Context context) {
        final ArrayList result = new ArrayList(transports.size());
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            result.add(layer.getLabel(context));
        }
        return result;
    }

    public static List getIds() {
        final ArrayList result = new ArrayList(transports.size());
        Iterator it = transports.iterator();
        while (it.hasNext()) {
            HardwareLayer layer = (HardwareLayer) it.next();
            result.add(layer.getTransportId());
        }
        return result;
    }

    /**
     * Removal uses equals. A transport that was never recorded, or was already released, leaves
     * the list unchanged.
     */
    public static void release(HardwareLayer transport) {
        activeTransports.remove(transport);
    }
}
