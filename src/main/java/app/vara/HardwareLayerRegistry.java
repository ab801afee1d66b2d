/*
 * Keeps a fixed table of prototype hardware layers, looked up by type name, and the list of layers
 * currently in use. Lookup methods ask the prototypes for preference fragments, descriptions and
 * names. createLayer builds a working instance from a prototype and records it as active.
 * findActiveLayer lets a later session reuse an open layer with matching settings. HardwareLayer
 * removes itself through removeActiveLayer once no session is attached.
 */
package app.vara;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.VaraBaseSession;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.service.WoADService;

import java.util.ArrayList;
import java.util.List;

public abstract class HardwareLayerRegistry {

    /**
     * Prototypes, one per type, built with the no-argument constructor, so their service and
     * settings are null; they serve for lookup and newInstance only.
     */
    private static final List<HardwareLayer> layers;
    /**
     * Instances returned by createLayer that have not yet been removed; shared by every session
     * using this static registry.
     */
    private static final List<HardwareLayer> activeLayers;

    static {
        layers = new ArrayList<>(1);
        layers.add(new VaraTcpipLayer());
        activeLayers = new ArrayList<>(1);
    }

    /**
     * Returns the prototype itself, not a new instance, or null when typeName is null or unknown.
     */
    public static HardwareLayer findLayer(final String typeName) {
        if (typeName != null) {
            for (final HardwareLayer layer : layers) {
                if (typeName.equals(layer.getTypeName())) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findLayer, typeName is dereferenced directly here, so it must be non-null. The
     * settings comparison is delegated to each layer's matchesSettings.
     */
    public static HardwareLayer findActiveLayer(
            final VaraBaseSession session,
            final String typeName,
            final PreferenceMap settings
    ) {
        for (final HardwareLayer layer : activeLayers) {
            if (typeName.equals(layer.getTypeName()) &&
                    layer.matchesSettings(settings)) {
                return layer;
            }
        }
        return null;
    }

    public static HardwareLayer createLayer(
            final VaraBaseSession session,
            final String typeName,
            final WoADService service,
            final PreferenceMap settings
    ) {
        for (final HardwareLayer layer : layers) {
            if (typeName.equals(layer.getTypeName())) {
                // Each call builds and registers a separate instance that holds the given service
                // and settings.
                final HardwareLayer newLayer = layer.newInstance(service, settings);
                activeLayers.add(newLayer);
                return newLayer;
            }
        }
        return null;
    }

    public static SettingsPreferenceFragment getPreferences(final String typeName) {
        for (final HardwareLayer layer : layers) {
            // The comparison is called on the prototype's name, so a null typeName matches nothing
            // and yields null.
            if (layer.getTypeName().equals(typeName)) {
                return layer.createPreferences();
            }
        }
        return null;
    }

    public static String describeLayer(
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ Context context,
            final String typeName
    ) {
        for (final HardwareLayer layer : layers) {
            if (layer.getTypeName().equals(typeName)) {
                return layer.describeSettings(currentSettings, context);
            }
        }
        // An unknown type gives an empty string rather than null.
        return "";
    }

    public static String getLayerName(final /* @NonNull */ Context context,
                                      final String typeName) {
        for (final HardwareLayer layer : layers) {
            if (layer.getTypeName().equals(typeName)) {
                return layer.getDisplayName(context);
            }
        }
        return "";
    }

    public static List<String> getLayerNames(
            final /* @NonNull */ Context context
    ) {
        // Names follow registration order, the same order getTypeNames uses, so the two lists line
        // up by index.
        List<String> displayNames  = new ArrayList<>(layers.size());
        for (final HardwareLayer layer : layers) {
            displayNames.add(layer.getDisplayName(context));
        }
        return displayNames;
    }

    public static List<String> getTypeNames() {
        List<String> typeNames  = new ArrayList<>(layers.size());
        for (final HardwareLayer layer : layers) {
            typeNames.add(layer.getTypeName());
        }
        return typeNames;
    }

    public static void removeActiveLayer(
            final HardwareLayer layer
    ) {
        // HardwareLayer does not override equals, so this removes this exact instance.
        activeLayers.remove(layer);
    }
}
