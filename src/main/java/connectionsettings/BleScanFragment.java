/*
 * Finds nearby BLE devices that advertise one service UUID and lets the user pick one as the
 * remote device. A start click goes through requestPermissionsAndScan, which may detour through
 * the permission dialog or the enable-Bluetooth dialog. Their callbacks lead back to
 * startScanning, which creates the scanner, main-thread handler and scan callback and schedules a
 * stop after 30 s. Each result passes through addDevice, which drops repeated addresses and keeps
 * two parallel lists. stopScanning tears the scan down and copies those lists into the
 * ble_remote_address list. When an entry is picked, its label is stored under ble_remote_name, and
 * the address entry shows that label as its summary.
 */
package connectionsettings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scan for BLE devices and allow selection of the active device.
 */
public class BleScanFragment extends SettingsPreferenceFragment {
    /**
     * Registered only on Android 12 and later and null before that. requestPermissionsAndScan
     * launches it only on those versions.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = null;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher = null;

    /**
     * Parallel to deviceAddresses: the label at index i belongs to the address at the same index.
     * updateDeviceList relies on this order.
     */
    private final ArrayList<String> deviceNames = new ArrayList<>(1);
    private final ArrayList<String> deviceAddresses = new ArrayList<>(1);
    /**
     * Set by startScanning and cleared by stopScanning, together with the handler and callback.
     */
    private BluetoothLeScanner bleScanner = null;
    /**
     * A non-null handler means a scan is already set up, and startScanning then does nothing. This
     * blocks a second concurrent scan.
     */
    private Handler scanHandler = null;
    /**
     * Decides whether the start entry begins or ends a scan. It is set only after startScan
     * returns without throwing.
     */
    private boolean scanning = false;
    private ScanCallback scanCallback = null;

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.ble_scan_preferences);

        // Setup permission launcher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Launchers must be registered while the fragment is being created, before it starts,
            // so this cannot wait until the first click.
            permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        }

        // The remote address shows the stored device name as its summary
        Preference prefRemoteName = findPreference("ble_remote_address");
        if (prefRemoteName != null) {
            prefRemoteName.setSummaryProvider(this::getRemoteNameSummary);
        }

        Preference prefBleSettings = findPreference("bluetooth_app_settings");
        if (prefBleSettings != null) {
            prefBleSettings.setOnPreferenceClickListener(this::openBluetoothSettings);
        }

        Preference prefBleScan = findPreference("bluetooth_ble_scan");
        if (prefBleScan != null) {
            prefBleScan.setOnPreferenceClickListener(this::onStartScanClick);
        }

        Preference prefStopScan = findPreference("bluetooth_ble_scan_stop");
        if (prefStopScan != null) {
            prefStopScan.setOnPreferenceClickListener(this::onStopScanClick);
        }

        // Registered on every version, because enabling Bluetooth does not depend on runtime
        // permissions.
        enableBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onEnableBluetoothResult);

        Context context = getContext();
        if (context != null) {
            final IntentFilter bleStateFilter = new IntentFilter();
            bleStateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("ble_remote_address")) {
            // Store the name of the selected entry of the remote address list
            Preference preference = findPreference("ble_remote_address");
            if (preference instanceof ListPreference) {
                // getEntry returns the label matching the current value among the entries set by
                // updateDeviceList. It returns null when the value is not listed, for example
                // before any scan has filled the list.
                CharSequence name = ((ListPreference) preference).getEntry();
                if (name != null) {
                    // Note: editing ble_remote_name changes the summary for the remote address
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ble_remote_name", name.toString());
                    editor.apply();
                }

                // Force reloading the selected remote BLE address
                loadPreferenceValue("ble_remote_address");
            }
        }
    }

    private CharSequence getRemoteNameSummary(Preference p) {
        final SharedPreferences preferences = getPrefs();
        return preferences.getString("ble_remote_name", "-");
    }

    private boolean openBluetoothSettings(Preference p) {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // Without an activity for the Bluetooth settings intent, a warning is shown instead of
        // crashing. The click counts as handled either way.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    getString(R.string.message_activity_bug), true, true);
        }
        return true;
    }

    private boolean onStartScanClick(Preference p) {
        // The same entry toggles: when a scan is running, requestPermissionsAndScan stops it.
        requestPermissionsAndScan();
        return true;
    }

    private boolean onStopScanClick(Preference p) {
        stopScanning();
        return true;
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bleManager.getAdapter();
    }

    /**
     * Callback for the enable bluetooth intent; if enabled, start the scan
     */
    private void onEnableBluetoothResult(ActivityResult result) {
        // RESULT_OK means the user turned Bluetooth on. The handler is still null from the earlier
        // attempt, so startScanning now gets past the enabled check.
        if (result.getResultCode() == Activity.RESULT_OK) {
            startScanning();
        } else {
            MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.location_required), true, true);
        }
    }


    /**
     * A permission missing from the map reads as null and is treated as denied. Denial starts
     * nothing and shows no message.
     */
    private void onPermissionsResult(Map<String, Boolean> permissions) {
        // Scanning needs both the scan and the connect permission
        Boolean scanGranted = permissions.get(Manifest.permission.BLUETOOTH_SCAN);
        Boolean connectGranted = permissions.get(Manifest.permission.BLUETOOTH_CONNECT);
        if (scanGranted != null && connectGranted != null && scanGranted && connectGranted) {
            startScanning();
        }
    }

    /**
     * Initialize name and address list
     */
    private void clearScanResults() {
        // Called just before each startScan, so a new scan never shows devices from the previous
        // one.
        deviceNames.clear();
        deviceAddresses.clear();
    }

    /**
     * Add device to device list, if not already present
     * @param name the name of the device, may be null
     * @param addr the BLE address of the device
     */
    private void addDevice(String name, String addr) {
        // skip null or addresses we've seen before
        if (addr == null || deviceAddresses.contains(addr)) {
            return;
        }

        final Preference pref = findPreference("bluetooth_ble_scan");
        if (null != name) {
            // Named devices appear as "name (address)", and unnamed ones by address alone. This
            // label is what later gets stored as ble_remote_name.
            deviceNames.add(name + " (" + addr + ")");
        } else {
            deviceNames.add(addr);
        }

        deviceAddresses.add(addr);
        if (pref != null) {
            Context context = getContext();
            if (context != null) {
                pref.setSummary(context.getString(R.string.devices_found, deviceAddresses.size()));
            }
        }
    }

    private void updateDeviceList() {
        final Preference pref = findPreference("ble_remote_address");
        if (pref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) pref;
            // Both arrays come from the parallel lists in the same order, so entry i selects
            // address i. Only stopScanning calls this, so the list changes when a scan ends.
            final CharSequence[] entryNames = deviceNames.toArray(new CharSequence[0]);
            final CharSequence[] entryValues = deviceAddresses.toArray(new CharSequence[0]);

            listPreference.setEntries(entryNames);
            listPreference.setEntryValues(entryValues);
        }
    }

    /**
     * Make sure we have the scan permissions, then start or stop scanning
     */
    private void requestPermissionsAndScan() {
        // BluetoothLeScanner exists from API 21, so on older versions the click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!scanning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final Context context = getContext();
                    if (context != null) {
                        // Both permissions must be granted to scan. If either is missing, both are
                        // requested, and onPermissionsResult starts the scan only when both come
                        // back granted.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            startScanning();
                        } else {
                            permissionLauncher.launch(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT });
                        }
                    }
                } else {
                    // Before Android 12 there is no runtime scan permission to request here, so
                    // scanning starts directly.
                    startScanning();
                }
            } else {
                stopScanning();
            }
        }
    }

    /**
     * Starts a BLE scan; the caller has already checked the permissions.
     */
    private void startScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The whole setup is skipped while a handler exists, that is, while a scan is set up
            // and not yet stopped.
            if (scanHandler == null) {
                // Start by making sure we can do a BLE scan; check if Bluetooth is enabled.
                // If it is enabled, continue; if not, show the Android dialog to enable it.
                final Context context = getContext();
                if (context != null) {
                    final BluetoothAdapter adapter = getBluetoothAdapter(context);
                    if (adapter != null) {
                        // If Bluetooth is off, the system enable dialog is launched instead. The
                        // fields stay null, so the block below is skipped and
                        // onEnableBluetoothResult restarts this method.
                        if (adapter.isEnabled()) {
                            bleScanner = adapter.getBluetoothLeScanner();
                            if (bleScanner != null) {
                                // Uses the main looper, so the delayed stop runs on the UI thread,
                                // where the preferences are changed.
                                scanHandler = new Handler(Looper.getMainLooper());
                                scanCallback = new ScanCallback() {
                                    @Override
                                    public void onBatchScanResults(List<ScanResult> results) {
                                        super.onBatchScanResults(results);
                                        for (ScanResult result : results) {
                                            final BluetoothDevice device = result.getDevice();
                                            if (device != null) {
                                                addDevice(device.getName(), device.getAddress());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onScanFailed(int errorCode) {
                                        super.onScanFailed(errorCode);
                                        // On failure, the controls are reset and whatever devices
                                        // were already found are published to the list.
                                        stopScanning();
                                    }

                                    @Override
                                    public void onScanResult(int callbackType, ScanResult result) {
                                        super.onScanResult(callbackType, result);
                                        final BluetoothDevice device = result.getDevice();
                                        if (device != null) {
                                            addDevice(device.getName(), device.getAddress());
                                        }
                                    }
                                };
                            }
                        } else {
                            final Intent enableBlueToothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            enableBluetoothLauncher.launch(enableBlueToothIntent);
                        }
                    }
                }

                // Scan for 30s, then stop
                if (scanHandler != null && bleScanner != null && scanCallback != null) {
                    // 30000 ms is 30 s. stopScanning removes every pending message on this
                    // handler, so an early manual stop cancels the timer and it cannot stop a
                    // later scan.
                    scanHandler.postDelayed(this::stopScanning, 30000);

                    final ArrayList<ScanFilter> scanFilters = new ArrayList<>(1);
                    final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                    final ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Match mode, number of matches and callback type need API 23. With every
                        // match reported, repeated advertisements reach addDevice, which skips
                        // known addresses.
                        scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                        scanSettingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                        scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Disabling legacy-only mode on API 26 and later lets extended
                        // advertisements be reported as well as legacy ones.
                        scanSettingsBuilder.setLegacy(false);
                    }

                    // Search for our specific BLE service UUID
                    scanFilters.add(scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb")).build());
                    try {
                        final Preference pref = findPreference("bluetooth_ble_scan");
                        final Preference prefStopScan = findPreference("bluetooth_ble_scan_stop");
                        // Cleared before startScan, so results from this scan cannot be mixed with
                        // the previous list.
                        clearScanResults();
                        bleScanner.startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
                        scanning = true;

                        if (pref != null) {
                            if (context != null) {
                                pref.setSummary(context.getString(R.string.data_ble_scan));
                            }
                        }
                        if (prefStopScan != null) {
                            prefStopScan.setEnabled(true);
                        }
                    } catch (IllegalArgumentException ex) {
                        // The scan is simply not started if the scanner rejects the request
                    }
                }
            }
        }
    }

    /**
     * Reached from the 30 s timer, a scan failure, the stop entry, or a second click on the start
     * entry.
     */
    private void stopScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Preference pref = findPreference("bluetooth_ble_scan");
            final Preference prefStopScan = findPreference("bluetooth_ble_scan_stop");
            // Cleared unconditionally, so a stop with no scan running still resets the controls. A
            // second call skips stopScan because the fields are already null.
            scanning = false;

            if (bleScanner != null && scanCallback != null) {
                // The scan is stopped with the same callback object that started it, before the
                // references are dropped.
                bleScanner.stopScan(scanCallback);
                if (scanHandler != null) {
                    // Removes the pending 30 s stop. Without this, it would still fire later and
                    // end whatever scan is running then.
                    scanHandler.removeCallbacksAndMessages(null);
                }
                scanHandler = null;
                bleScanner = null;
                scanCallback = null;
            }

            if (pref != null) {
                final Context context = getContext();
                if (context != null) {
                    // Shows how many distinct devices were found, for example
                    // data_ble_scan_complete with 2.
                    pref.setSummary(context.getString(R.string.data_ble_scan_complete, deviceAddresses.size()));
                }
            }

            if (prefStopScan != null) {
                prefStopScan.setEnabled(false);
            }

            // Runs even when no scan was active, so a stop with empty lists leaves the device list
            // empty.
            updateDeviceList();
        }
    }
}
