/*
 * Fills the bluetooth_remote_address list with the system's bonded Bluetooth devices and shows the
 * selected device's name. The list is cleared and reloaded when the screen is created and again
 * for every bond-state broadcast. On Android 12 and later, the reload waits for a permission
 * request whose result triggers the load; on earlier versions it loads directly. The receiver is
 * registered at creation and unregistered in onDestroy.
 */
package connectionsettings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.ble.BleTransport;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Lists the bonded Bluetooth devices and allows selection of the remote device.
 */
public class BondedDevicesFragment extends SettingsPreferenceFragment {
    private ActivityResultLauncher<String[]> permissionLauncher = null;
    private final ArrayList<String> deviceNames = new ArrayList<>(1);
    private final ArrayList<String> deviceAddresses = new ArrayList<>(1);

    /**
     * Reacts only to bond-state changes, and each one triggers a full clear and reload.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                onBondStateChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onCreatePreferences. Both steps depend on a context
            // being available.
            context.unregisterReceiver(bondReceiver);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.bonded_devices_preferences);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Must be registered before onBondStateChanged below, because on Android 12 and later
            // that call launches this request.
            permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        }

        // Kick off the bonded device load; this can directly call update, so it must
        // follow the preference setup
        onBondStateChanged();

        Preference prefDevices = findPreference("bluetooth_app_settings");
        if (prefDevices != null) {
            prefDevices.setOnPreferenceClickListener(this::openBluetoothSettings);
        }

        Context context = getContext();
        if (context != null) {
            final IntentFilter bleStateFilter = new IntentFilter();
            bleStateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The flag form exists from Android 13. A non-exported receiver still gets system
            // broadcasts such as bond changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        bondReceiver, bleStateFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(bondReceiver, bleStateFilter);
            }
        }
    }

    private void onPermissionsResult(Map<String, Boolean> permissions) {
        Boolean scanGranted = permissions.get(Manifest.permission.BLUETOOTH_SCAN);
        Boolean connectGranted = permissions.get(Manifest.permission.BLUETOOTH_CONNECT);
        // Both permissions must come back true. A missing or denied entry leaves the list empty
        // after the clear.
        if (scanGranted != null && connectGranted != null && scanGranted && connectGranted) {
            loadBondedDevices();
        }
    }

    private boolean openBluetoothSettings(Preference p) {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.message_activity_bug), true, true);
        }
        return true;
    }

    /**
     * Clears first, so devices that are no longer bonded disappear, not just new ones being added.
     */
    void onBondStateChanged() {
        clearDevices();
        requestPermissionsOrLoad();
    }

    private void requestPermissionsOrLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If we are on Android 12 and beyond, we need the connect permission
            if (permissionLauncher != null) {
                // Requested on every reload, even when already granted. The result callback then
                // performs the load, so nothing is loaded until it returns.
                permissionLauncher.launch(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT });
            }
            // Returns here so the load happens only in onPermissionsResult, never before the
            // grant.
            return;
        }
        // ..but on any earlier version we do not
        loadBondedDevices();
    }

    private void loadBondedDevices() {
        Context context = getContext();
        if (context != null) {
            // Load the device names into the list preference; when enumerating the devices, we want all bonded devices
            final BluetoothAdapter adapter = BleTransport.getBluetoothAdapter(getContext());
            if (adapter != null) {
                // Enumerates every bonded device, not only BLE ones. Duplicate addresses are
                // skipped by addDevice.
                final Set<BluetoothDevice> devices = adapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    addDevice(device.getName(), device.getAddress());
                }
            }
        }

        // Runs even without a context or adapter, so the list then gets empty entries.
        updateDeviceList();
    }

    private void clearDevices() {
        deviceNames.clear();
        deviceAddresses.clear();
    }

    /**
     * Unlike the BLE scan list, the label is the name alone, with the address as a fallback.
     * Labels and addresses stay parallel by index.
     */
    private void addDevice(String name, String addr) {
        // skip any addresses we've seen before
        if (deviceAddresses.contains(addr)) {
            return;
        }

        if (null != name) {
            deviceNames.add(name);
        } else {
            deviceNames.add(addr);
        }

        deviceAddresses.add(addr);
    }

    private void updateDeviceList() {
        final Preference pref = findPreference("bluetooth_remote_address");
        if (pref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) pref;
            final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            final CharSequence[] entries = deviceNames.toArray(new CharSequence[0]);
            final CharSequence[] entryValues = deviceAddresses.toArray(new CharSequence[0]);
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);

            // Show the selected device name; without a listed selection, keep the stored name and address
            if (preferences != null) {
                // getEntry is null when the stored address is not among the loaded entries, for
                // example when nothing could be loaded.
                CharSequence remoteName = listPreference.getEntry();
                if (remoteName != null) {
                    listPreference.setSummary(remoteName);
                    // This branch writes the stored name on every list update, including
                    // on each bond change.
                    preferences.edit().putString("bluetooth_remote_name", remoteName.toString()).apply();
                } else {
                    // The saved device may be absent while Bluetooth is off; show its stored name.
                    listPreference.setSummary(preferences.getString("bluetooth_remote_name", ""));
                }
            }
        }
    }
}
