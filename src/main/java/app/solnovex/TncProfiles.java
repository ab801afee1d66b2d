package app.solnovex;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.ListOption;
import com.prisavia.common.OptionalListEntry;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host-mode TNC profiles (DeviceProtocol), found by the manufacturer (getIdentifier) and model
 * (getDescription) kept in packet_solnovex_device_manufacturer and packet_solnovex_device_model.
 */
public final class TncProfiles {

    private static final List<DeviceProtocol> PROFILES = Arrays.asList(
            new ScsRprTncDriver(),
            new ScsTrackerDriver(),
            new WinRprTncDriver(),
            new Diy599Driver(),
            new KissGenericDriver());

    private TncProfiles() {
    }

    /** The profile of the manufacturer and model; a profile without a model fits every model. */
    public static DeviceProtocol findDevice(String manufacturer, String model) {
        if (manufacturer == null) {
            return null;
        }
        for (DeviceProtocol profile : PROFILES) {
            if (manufacturer.equals(profile.getIdentifier())
                    && (profile.getDescription() == null || profile.getDescription().equals(model))) {
                return profile;
            }
        }
        return null;
    }

    public static DeviceProtocol getActiveProtocol(SharedPreferences preferences) {
        return findDevice(preferences.getString("packet_solnovex_device_manufacturer", ""),
                preferences.getString("packet_solnovex_device_model", ""));
    }

    /** Copies the selected profile's settings into the map. */
    public static void loadDefaults(SharedPreferences preferences, PreferenceMap params, Context context) {
        DeviceProtocol profile = getActiveProtocol(preferences);
        if (profile != null) {
            profile.loadSettings(preferences, params, context);
        }
    }

    /** Writes the settings of the map's profile into the editor. */
    public static void saveDefaults(SharedPreferences.Editor editor, PreferenceMap params, Context context) {
        DeviceProtocol profile = findDevice(params.get("packet_solnovex_device_manufacturer"),
                params.get("packet_solnovex_device_model"));
        if (profile != null) {
            profile.saveSettings(editor, params, context);
        }
    }

    /** Name of the selected device with its settings, or "" when none is selected. */
    public static String getSummary(SharedPreferences preferences, Context context) {
        DeviceProtocol profile = getActiveProtocol(preferences);
        return (profile != null) ? profile.getDisplayName(preferences, context) : "";
    }

    public static String getDeviceSummary(SharedPreferences preferences, Context context, String manufacturer, String model) {
        DeviceProtocol profile = findDevice(manufacturer, model);
        return (profile != null) ? profile.getDisplayName(preferences, context) : "";
    }

    public static SettingsPreferenceFragment getConfigurationFragment(SharedPreferences preferences) {
        DeviceProtocol profile = getActiveProtocol(preferences);
        return (profile != null) ? profile.getMode() : null;
    }

    /** The preference XML of the selected device (its getBaudRate), or null. */
    public static Integer getConfigurationResource(SharedPreferences preferences) {
        DeviceProtocol profile = getActiveProtocol(preferences);
        return (profile != null) ? profile.getBaudRate() : null;
    }

    /** Manufacturers, each once, in the order of the profiles. */
    public static List<ListOption> getManufacturers(Context context) {
        List<ListOption> options = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (DeviceProtocol profile : PROFILES) {
            if (!seen.contains(profile.getIdentifier())) {
                seen.add(profile.getIdentifier());
                options.add(new ListOption(profile.getTitle(context), profile.getIdentifier()));
            }
        }
        return options;
    }

    /** Models of a manufacturer; a profile without a model gives an entry the list leaves out. */
    public static List<OptionalListEntry> getModels(Context context, String manufacturer) {
        List<OptionalListEntry> options = new ArrayList<>();
        for (DeviceProtocol profile : PROFILES) {
            if (profile.getIdentifier().equals(manufacturer)) {
                options.add(new OptionalListEntry(profile.getSubtitle(context), profile.getDescription()));
            }
        }
        return options;
    }
}
