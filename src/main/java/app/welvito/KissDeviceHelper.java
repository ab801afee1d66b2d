package app.welvito;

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
 * The KISS devices the app knows (their HandshakeDriver), found by the manufacturer and model kept
 * in packet_kiss_device_manufacturer and packet_kiss_device_model.
 */
public final class KissDeviceHelper {

    private static final List<HandshakeDriver> DRIVERS = Arrays.asList(
            new GenericKissDriver(),
            new WelvitoThD72Driver(),
            new WelvitoThD74Driver(),
            new WelvitoTmD710Driver(),
            new ScsRprTncProtocol(),
            new ScsTrackerProtocol());

    private KissDeviceHelper() {
    }

    /**
     * The driver of the manufacturer and model; a driver without a model stands for every model of
     * its manufacturer. Null when none fits.
     */
    public static HandshakeDriver findDevice(String manufacturer, String model) {
        if (manufacturer == null) {
            return null;
        }
        for (HandshakeDriver driver : DRIVERS) {
            if (manufacturer.equals(driver.getTypeId())
                    && (driver.getModelId() == null || driver.getModelId().equals(model))) {
                return driver;
            }
        }
        return null;
    }

    public static HandshakeDriver getDriver(SharedPreferences preferences) {
        return findDevice(preferences.getString("packet_kiss_device_manufacturer", ""),
                preferences.getString("packet_kiss_device_model", ""));
    }

    /** Manufacturers, each once, in the order of the drivers. */
    public static List<ListOption> getManufacturers(Context context) {
        List<ListOption> options = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (HandshakeDriver driver : DRIVERS) {
            if (!seen.contains(driver.getTypeId())) {
                seen.add(driver.getTypeId());
                options.add(new ListOption(driver.getDisplayName(context), driver.getTypeId()));
            }
        }
        return options;
    }

    /** Models of a manufacturer; a driver without a model gives an entry the list leaves out. */
    public static List<OptionalListEntry> getModels(Context context, String manufacturer) {
        List<OptionalListEntry> options = new ArrayList<>();
        for (HandshakeDriver driver : DRIVERS) {
            if (driver.getTypeId().equals(manufacturer)) {
                options.add(new OptionalListEntry(driver.getSummaryText(context), driver.getModelId()));
            }
        }
        return options;
    }

    /** Name of the selected model, or of its manufacturer when it has no models; "" when unknown. */
    public static String getModelName(SharedPreferences preferences, Context context) {
        HandshakeDriver driver = getDriver(preferences);
        if (driver == null) {
            return "";
        }
        String name = driver.getSummaryText(context);
        return (name != null) ? name : driver.getDisplayName(context);
    }

    public static String getDeviceSummary(SharedPreferences preferences, Context context, String manufacturer, String model) {
        HandshakeDriver driver = findDevice(manufacturer, model);
        return (driver != null) ? driver.buildStatusText(preferences, context) : "";
    }

    public static SettingsPreferenceFragment getDeviceFragment(SharedPreferences preferences) {
        HandshakeDriver driver = getDriver(preferences);
        return (driver != null) ? driver.createPreferences() : null;
    }

    public static Integer getDeviceXmlId(SharedPreferences preferences) {
        HandshakeDriver driver = getDriver(preferences);
        return (driver != null) ? driver.getDetailsResId() : null;
    }

    /** Copies the selected device's settings into the map. */
    public static void setDefaults(SharedPreferences preferences, PreferenceMap preferenceMap, Context context) {
        HandshakeDriver driver = getDriver(preferences);
        if (driver != null) {
            driver.setDefaults(preferences, preferenceMap, context);
        }
    }

    /** Writes the device settings of the map into the editor. */
    public static void saveSettings(SharedPreferences.Editor editor, SharedPreferences preferences, PreferenceMap preferenceMap, Context context) {
        HandshakeDriver driver = findDevice(preferenceMap.get("packet_kiss_device_manufacturer"),
                preferenceMap.get("packet_kiss_device_model"));
        if (driver != null) {
            driver.writeDefaults(editor, preferences, preferenceMap, context);
        }
    }
}
