package app.modem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import app.ble.BleTransport;
import app.ble.BluetoothConnection;
import app.ble.BluetoothSppConnection;
import app.ble.TransportBase;
import app.ble.UsbConnection;
import app.welvito.GenericKissDriver;
import app.welvito.HandshakeDriver;
import app.welvito.KissDeviceHelper;
import app.settings.packet.KissSettingsFragment;
import ax25.Ax25Config;

import java.util.ArrayList;
import java.util.List;

/*
 * A KISS layer that delegates to the selected TNC connection type.
 */
public class KissLayer2 extends PhysicalLayer {
    // The array of TNC Types that we know about
    private static final List TNC_TYPES = new ArrayList(4);

    static {
        // Get the version of Android this is running on
        int androidVersion = Build.VERSION.SDK_INT;

        // Get the Package Manager - it may be null
        android.content.pm.PackageManager pm = null;
        // This static block runs at class load. If MainActivity has no instance yet, there is no
        // PackageManager and only BluetoothSppConnection is registered.
        Context context = MainActivity.getInstance();
        if (context != null) {
            pm = context.getPackageManager();
        }

        // Let's test to see what we have available
        if (pm != null) {
            // Check if we have bluetooth. Note: This only lets us know that bluetooth exists,
            // but doesn't test if it is turned on or not.
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                // Which transports are registered depends on device features. List positions
                // therefore differ between devices, and the type-name identifiers are the stable
                // way to refer to a transport.
                TNC_TYPES.add(new BluetoothConnection());
            }

            // Check if we have bluetooth LE (only used from API level 21)
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                    && (androidVersion >= 21)) {
                // BLE needs both the feature and API level 21 or later.
                TNC_TYPES.add(new BleTransport());
            }
        }

        // This type is always available
        TNC_TYPES.add(new BluetoothSppConnection());

        // Check if we have USB host support. Note: This only lets us know that USB Host exists
        // but doesn't test if there are devices connected.
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            // Without USB host support there is no "USB" type, so create() with its "USB" default
            // finds nothing.
            TNC_TYPES.add(new UsbConnection());
        }
    }

    // Get the PreferenceScreen that will be shown to the user to edit preferences
    public static SettingsPreferenceFragment createPreferences(String kissDeviceType) {
        // Returns null for an unknown type.
        TransportBase deviceType = KissLayer2.findType(kissDeviceType);
        if (deviceType != null) {
            return deviceType.getPreferences();
        } else {
            return null;
        }
    }

    // Get the summary text for the required Kiss Device based on the passed kissDeviceType
    public static String getSummaryFor(
            SharedPreferences settings,
            Context context,
            String kissDeviceType) {
        // An unknown type gives an empty summary rather than null.
        TransportBase deviceType = KissLayer2.findType(kissDeviceType);
        if (deviceType != null) {
            return deviceType.getDeviceName(settings, context);
        } else {
            return "";
        }
    }

    // Find the transport for a given type
    private static TransportBase findType(String type) {
        // The first transport whose type name equals the argument wins. A null argument never
        // matches, so it returns null.
        for (Object obj : KissLayer2.TNC_TYPES) {
            if ((obj != null) && (((TransportBase) obj).getTypeName().equals(type))) {
                return (TransportBase) obj;
            }
        }

        // We couldn't find the tnc_type we were looking for
        return null;
    }

    // Get the displayable name for each connection type
    public static List getDisplayNames(Context context) {
        // The null check skips null entries, and this list stays index-aligned with
        // getIdentifiers().
        List retVal = new ArrayList(TNC_TYPES.size());
        for (Object factory : TNC_TYPES) {
            if (factory != null) {
                retVal.add(((TransportBase) factory).getDescription(context));
            }
        }
        return retVal;
    }

    // Get the identifier for each connection type
    public static List getIdentifiers() {
        List retVal = new ArrayList(TNC_TYPES.size());
        for (Object factory : TNC_TYPES) {
            if (factory != null) {
                retVal.add(((TransportBase) factory).getTypeName());
            }
        }
        return retVal;
    }

    // Indicate that we are duplex
    @Override
    public boolean isDuplex() {
        // This KISS layer reports itself as duplex.
        return true;
    }

    // Add a method to perform any required work before the preferences are being saved.
    @Override
    public void saveSettings(
            SharedPreferences.Editor editor,
            SharedPreferences defaults,
            PreferenceMap settings,
            Context context) {
        // Find the implementation for the current type
        String currentType = settings.get("kiss_tnc_connection_type");
        // The transport is resolved from the map before any of the writes below.
        TransportBase deviceType = KissLayer2.findType(currentType);

        // Write the values into the editor
        settings.putString(editor, "kiss_tnc_connection_type", "");
        settings.putString(editor, "packet_kiss_device_manufacturer", "");
        settings.putString(editor, "packet_kiss_device_model", "");
        settings.putString(editor, "packet_kiss_device_port", "0");

        // Let the device helper save its values
        KissDeviceHelper.saveSettings(editor, defaults, settings, context);

        // Then let the implementation for the given type save its values
        if (deviceType != null) {
            // The selected transport clears its own preferences last, after the device helper has
            // saved.
            deviceType.clearPreferences(editor, settings, context);
        }
    }

    // Release any resources held by the physical layer
    @Override
    public void release(WoADService service) {
        // We don't need to do anything
    }

    // Nothing to send for this layer
    @Override
    public void sendFrames(List ax25Data) {
    }

    // Check if we have permission to create this object
    @Override
    public boolean hasPermission(MainActivity mainActivity, SessionConfig sessionConfig) {
        // An unset or unknown connection type needs no permission, so the check passes.
        String type = sessionConfig.settings.get("kiss_tnc_connection_type");
        TransportBase deviceType = KissLayer2.findType(type);
        if (deviceType != null) {
            return deviceType.requestPermissions(mainActivity, sessionConfig);
        } else {
            // There is no implementation that needs permissions to proceed
            return true;
        }
    }

    // Create an instance of ourself and return it
    @Override
    public PhysicalLayer create(
            String callSign,
            PreferenceMap settings,
            Ax25Config ax25Config,
            WoADService woadService) {
        // Get the current type we use
        String currentType = settings.getString("kiss_tnc_connection_type", "USB");

        // Find the type to create the device
        TransportBase deviceType = KissLayer2.findType(currentType);
        // Returns null when the type is unknown or the transport cannot be built.
        if (deviceType != null) {
            // Create the appropriate transport
            TransportBase transport = deviceType.createTransport(callSign, settings, ax25Config, woadService);
            if (transport != null) {
                // Create our event listener and make it part of the Transport
                KissLayer listener = new KissLayer(transport, ax25Config, woadService, settings);
                transport.setListener(listener);

                // Return our physical Layer
                return listener;
            }
        }

        // No transport could be created
        return null;
    }

    // Get the protocol implemented by this layer
    @Override
    public String getProtocol() {
        return "KISS";
    }

    // Get the layer type of this layer
    @Override
    public PhysicalLayerType getLayerType() {
        return PhysicalLayerType.PHYSICAL_LAYER_KISS;
    }

    // Get a summary of the current settings
    @Override
    public String getDescription(SharedPreferences settings, Context context) {
        // Get the currently selected device based on the preferences
        String currentType = settings.getString("kiss_tnc_connection_type", "");
        StringBuilder retVal = new StringBuilder(10);

        // An unknown connection type yields an empty description.
        TransportBase deviceType = KissLayer2.findType(currentType);
        if (deviceType != null) {
            // Get the device name
            String deviceName = deviceType.getDeviceName(settings, context);

            // Show the long descriptor we have for the connection type
            retVal.append(String.format("%1$s: %2$s", context.getString(R.string.packet_pref_device_type), deviceType.getDescription(context)));

            // Append the port name if we could find one
            if ((deviceName != null) && (!deviceName.isEmpty())) {
                retVal.append(String.format(" [%1$s]", deviceName));
            }

            // Add the Kiss device model
            retVal.append("\n");
            retVal.append(String.format("%1$s: %2$s", context.getString(R.string.packet_prefs_kiss_device_model), KissDeviceHelper.getModelName(settings, context)));
        }
        return retVal.toString();
    }

    // Get a PreferenceScreen that can be shown to the user to change preferences
    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        // Return the new Settings
        return new KissSettingsFragment();
    }

    // Copy the values we want into the settings preferences
    @Override
    public void setDefaults(
            SharedPreferences settings,
            PreferenceMap preferenceMap,
            Context context) {
        // Find the implementation for the type in the preferences
        String currentType = settings.getString("kiss_tnc_connection_type", "");
        // The transport is looked up first, but it writes its own defaults only after the generic
        // keys and the device helper.
        TransportBase deviceType = KissLayer2.findType(currentType);

        // Generic
        preferenceMap.put("KISS_VERSION", "1");

        // Save all the settings from the current preferences into the preference map
        preferenceMap.loadString(settings, "kiss_tnc_connection_type", "");
        preferenceMap.loadString(settings, "packet_kiss_device_manufacturer", "");
        preferenceMap.loadString(settings, "packet_kiss_device_model", "");
        preferenceMap.loadString(settings, "packet_kiss_device_port", "0");

        // Let the device helper perform its work
        KissDeviceHelper.setDefaults(settings, preferenceMap, context);

        // And if there is an implementation - then let it perform any updates it needs
        if (deviceType != null) {
            deviceType.saveDefaults(settings, preferenceMap, context);
        }
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.packet_modulation_kiss);
    }

    @Override
    public String getKey() {
        return "KISS";
    }

    @Override
    public List getVersions(SharedPreferences sharedPreferences, Context context) {
        // Get the currently selected device based on the preferences
        List retVal;
        // A missing driver and a GenericKissDriver both report the single version 0.
        HandshakeDriver device = KissDeviceHelper.getDriver(sharedPreferences);
        if (device != null) {
            // A GenericKissDriver only reports version 0
            if (device instanceof GenericKissDriver) {
                retVal = new ArrayList(1);
                retVal.add(0);
            } else {
                retVal = device.getVersions(sharedPreferences, context);
            }
        } else {
            retVal = new ArrayList(1);
            retVal.add(0);
        }
        return retVal;
    }
}
