package app.gps;

import app.settings.BluetoothGpsSettings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

/**
 * Subclass to support bluetooth GPS devices.
 */
class BluetoothGpsSource extends NmeaGpsSource {

    // The reader that runs on the reader thread.
    private GpsStreamReader reader;

    /**
     * Constructor.
     */
    BluetoothGpsSource() {
        super();
        reader = null;
    }

    /**
     * Asks for the bluetooth permissions on API 31 and later; before that, asks the user to turn
     * bluetooth on if it is off.  Both requests are answered in callbacks of the GpsManager.
     * @param activity The activity that is requesting permission and enabling bluetooth.
     * @param isSingle True if this is a single-shot request, false for continuous.
     * @return a status on the outcome, so that the GpsManager can determine what to do next.
     */
    @Override
    GpsStatus requestPermissions(final MainActivity activity, final GpsManager gpsManager, boolean isSingle) {
        // Do we need a runtime permission before we get the BluetoothManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The launcher decides which callback resumes the chain: a single request ends in
            // ensureSingle, a continuous one in ensureContinuous.
            if (isSingle) {
                // These launchers are registered only on API 31 and later, matching this branch.
                gpsManager.getBluetoothPermissionLauncher().launch(new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    }
                );
            } else {
                gpsManager.getBluetoothPermissionLauncherContinuous().launch(new String[]{
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        }
                );
            }
            // GpsManager stops here. The permission callback checks the adapter and carries on.
            return GpsStatus.GPS_STATUS_CALLBACK;
        } else {
            // Turn on bluetooth when the earlier versions are running, if we can get the adapter
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // An adapter that is already on falls through to GPS_STATUS_OK.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent turnBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (isSingle) {
                        gpsManager.getEnableBluetoothLauncher().launch(turnBluetoothIntent);
                    } else {
                        gpsManager.getEnableBluetoothLauncherContinuous().launch(turnBluetoothIntent);
                    }
                    // The enable-bluetooth callback resumes the chain with ensureSingle or
                    // ensureContinuous.
                    return GpsStatus.GPS_STATUS_CALLBACK;
                }
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.bluetooth_not_supported), true, true);
                return GpsStatus.GPS_STATUS_FAIL;
            }
        }
        return GpsStatus.GPS_STATUS_OK;
    }

    /**
     * Verifies the the bluetooth service exists on this phone or tablet.
     * @param activity The activity that is requesting permission and enabling bluetooth.
     * @param isSingle True if this is a single-shot request, false for continuous.
     * @return a status on the outcome.
     */
    @Override
    GpsStatus checkHardware(final MainActivity activity, final GpsManager gpsManager, boolean isSingle) {
        // This stays GPS_STATUS_FAIL unless the device reports the bluetooth feature. The isSingle
        // flag plays no part.
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            returnValue = GpsStatus.GPS_STATUS_OK;
        }
        return returnValue;
    }

    /**
     * Starts the BluetoothGpsReader object on its own reader thread.
     * @param activity The main activity of the application.
     * @return A status on the result of the call.
     */
    @Override
    public GpsStatus startReader(final MainActivity activity) {
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        // The activity is stored before the thread starts, since parsed fixes are saved through it
        // on the reader thread.
        this.activity = activity;
        try {
            reader = new BluetoothGpsReader(this, activity);
            setReaderThread(new Thread(reader));
            getReaderThread().setName("WoAD_GPS_READER_BLUETOOTH");
            getReaderThread().start();
            returnValue = GpsStatus.GPS_STATUS_OK;
        } catch (RuntimeException e) {
            // Any RuntimeException while creating or starting the reader is reported as a failure,
            // not thrown.
            returnValue = GpsStatus.GPS_STATUS_FAIL;
        }
        return returnValue;
    }

    /**
     * Stops up the BluetoothGpsReader object and reader so long as the object is created.
     */
    @Override
    public void stopReader(final MainActivity activity) {
        // Before any start there is no reader, so nothing is closed.
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Gets a user-friendly string that describes the source of the GPS data.
     * @param preferences The preferences the application is using to determine options, passed in
     *                    so we don't have to load the preferences again.
     * @return The user-friendly string, or an empty string if this cannot be determined.
     */
    @Override
    public String getSourceName(final SharedPreferences preferences, Context context) {
        String returnValue = preferences.getString("gps_bluetooth_remote_name", "");
        // A blank name falls back to the remote address, and to "-" when that is missing too.
        if (returnValue.trim().isEmpty()) {
            returnValue = preferences.getString("gps_bluetooth_remote_address", "-");
        }
        return returnValue;
    }

    /**
     * @return The settings that should be displayed for this GPS source.
     */
    @Override
    public SettingsPreferenceFragment getSettings() {
        return new BluetoothGpsSettings();
    }

    /**
     * @param context The context used to get the label.
     * @return A user-friendly string that describes the source of the GPS data.
     */
    @Override
    public String getLabel(final Context context) {
        if (context != null) {
            return context.getString(R.string.location_bluetooth);
        }
        // Without a context no label can be looked up.
        return "";
    }

    /**
     * @return A developer-important type name.
     */
    @Override
    public String getTypeName() {
        return "BLUETOOTH";
    }
}
