/*
 * Keeps two static lists of physical layers. The first holds prototypes added once at class load;
 * these are looked up by key for labels, descriptions and settings screens, and serve as
 * factories. The second holds the layers built from them through createModem, which stay there
 * until removeActive drops them. Every lookup scans its list in order and returns the first match.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;

import java.util.ArrayList;
import java.util.List;

import ax25.Ax25Config;

/**
 * Registry of the available physical layers
 * and of the ones currently in use
 */
public abstract class ModemRegistry {

    /**
     * Prototypes are added in the static block and never removed; their order sets the order of
     * the lists returned by getLabels and getKeys.
     */
    private static final List<PhysicalLayer> layers;
    private static final List<PhysicalLayer> activeLayers = new ArrayList(1);

    static {
        layers = new ArrayList(2);

        layers.add(new AfskLayer());
        layers.add(new KissLayer2());
    }

    public static PhysicalLayer createModem(String name, Ax25Config text5Config, WoADService service, PreferenceMap prefs) {
        PhysicalLayer modulator = findModem(name);

        if (modulator != null) {
            // The prototype's create builds the working instance and receives the name as its key.
            // A null from create is returned to the caller without being recorded.
            modulator = modulator.create(name, prefs, text5Config, service);

            if (modulator != null) {
                activeLayers.add(modulator);
            }

        }
        return modulator;
    }

    /**
     * Active layers are matched first by protocol name and then by their own matchesConfig with
     * the given props, so two layers of the same protocol are told apart by their config.
     */
    public static PhysicalLayer findActiveModem(String name, PreferenceMap prefs) {
        for (PhysicalLayer layer : activeLayers) {
            if (name.equals(layer.getProtocol()) &&
                layer.matchesConfig(prefs)) {

                return layer;
            }
        }

        return null;
    }

    public static PhysicalLayer findModem(String key) {
        // A null key returns null without scanning.
        if (key != null) {
            for (PhysicalLayer layer : layers) {
                if (layer.getKey().equals(key)) {
                    return layer;
                }
            }
        }
        return null;
    }

    public static SettingsPreferenceFragment getPreferencesFor(String key) {
        SettingsPreferenceFragment fragment = null;
        PhysicalLayer layer = findModem(key);
        if (layer != null) {
            fragment = layer.getPreferenceScreen();
        }
        return fragment;
    }

    public static String getDescriptionFor(SharedPreferences fprefs, Context ctx, String key) {
        PhysicalLayer layer = findModem(key);
        // An unknown key gives an empty string instead of null; getLabelFor below works the same
        // way.
        String result = "";
        if (layer != null) {
            result = layer.getDescription(fprefs, ctx);
        }
        return result;
    }

    public static String getLabelFor(Context ctx, String key) {
        PhysicalLayer layer = findModem(key);
        String result = "";
        if (layer != null) {
            result = layer.getLabel(ctx);
        }
        return result;
    }

    public static List<String> getLabels(Context ctx) {
        // Returns one entry per prototype in registration order, so the labels line up index by
        // index with getKeys.
        List<String> result = new ArrayList<String>(layers.size());
        for (PhysicalLayer layer : layers) {
            result.add(layer.getLabel(ctx));
        }
        return result;
    }

    public static List<String> getKeys() {
        List<String> result = new ArrayList<String>(layers.size());
        for (PhysicalLayer layer : layers) {
            result.add(layer.getKey());
        }
        return result;
    }

    public static void removeActive(PhysicalLayer layer) {
        // Removal uses equality; a layer that is not in the list is ignored.
        activeLayers.remove(layer);
    }
}
