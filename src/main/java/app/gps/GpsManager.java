package app.gps;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.Map;

/**
 * Controls the single and continuous polling of the GPS source.
 */
public class GpsManager {

    // The activity used to look up strings.
    private final AppCompatActivity activity;

    // Launchers asking for location permission
    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    /**
     * Each request kind has a single and a continuous launcher, so the callback knows which chain
     * to resume.
     */
    private ActivityResultLauncher<String[]> locationPermissionLauncherContinuous;

    // Launchers asking for bluetooth permissions, registered on API 31 and later
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncher;
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncherContinuous;

    // Launchers asking the user to turn bluetooth on
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;
    private ActivityResultLauncher<Intent> enableBluetoothLauncherContinuous;

    // The GPS source.
    private GpsSource gpsSource;

    /**
     * Constructor.
     *
     * @param activity The main activity of the application.
     */
    public GpsManager(AppCompatActivity activity) {
        // All launchers stay null until registerLaunchers() runs.
        this.activity = activity;
        locationPermissionLauncher = null;
        locationPermissionLauncherContinuous = null;
        bluetoothPermissionLauncher = null;
        bluetoothPermissionLauncherContinuous = null;
        enableBluetoothLauncher = null;
        enableBluetoothLauncherContinuous = null;
        gpsSource = null;
    }

    /**
     * Selects a GPS source, and instantiates it.
     * @param activity The activity that used to bind operations to.
     * @return a GPS source of a valid type, or a null if none can be created.
     */
    private GpsSource selectSource(AppCompatActivity activity) {
        // Use the GPS source chosen in the preferences
        switch (GpsSettingsFragment.getGpsSource(activity)) {
            // An external source is an NMEA stream picked by name from the preferences.
            case GPS_SOURCE_EXTERNAL:
                gpsSource = NmeaGpsSource.fromPreferences(activity);
                break;
            default:
                PackageManager packageManager = activity.getPackageManager();
                if (packageManager != null) {
                    // The source is refused only when the device has neither location nor GPS. The
                    // break leaves gpsSource as it was, which is null after stop().
                    if ((!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) && (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))) {
                        // If there is no actual GPS on the phone, then the location service shouldn't be operating
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, activity.getString(R.string.no_location_or_gps_on_this_device), true, true);
                        break;
                    }
                }
                // Without a package manager the feature check is skipped and the source is created
                // anyway.
                gpsSource = GpsReaderFactory.create(activity);
                break;
        }
        // The chosen source is also kept in gpsSource, where the later steps of the chain read it.
        return gpsSource;
    }

    /**
     * Callback to check the results of asking the user for location permission - fine or coarse.  If granted,
     * the one-shot request goes on.
     *
     * @param result The permission result.
     */
    private void onLocationPermissionResult(MainActivity activity, Map<String, Boolean> result) {
        Boolean fineLocation = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
        Boolean coarseLocation = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse permission is enough. A denial leaves the GPS state unchanged for
        // a one-shot request.
        if ((fineLocation != null && fineLocation) || (coarseLocation != null && coarseLocation)) {
            ensureSingle(activity);
        }
    }

    /**
     * Callback to check the results of asking the user for location permission - fine or coarse.  If granted,
     * the continuous request goes on, otherwise GPS is marked as stopped.
     *
     * @param result The permission result.
     */
    private void onLocationPermissionResultContinuous(MainActivity activity, Map<String, Boolean> result) {
        Boolean fineLocation = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
        Boolean coarseLocation = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((fineLocation != null && fineLocation) || (coarseLocation != null && coarseLocation)) {
            ensureContinuous(activity);
        } else {
            // A denied continuous request is marked stopped instead.
            GpsSettingsFragment.setGpsStateStopped(activity);
        }
    }

    /**
     * Result business for asking for the bluetooth permissions.
     *
     * @param result the result of the authorization process.
     */
    private void onBluetoothPermissionResult(MainActivity activity, final Map<String, Boolean> result) {
        // Only API 31+ calls this
        Boolean scan = result.get(Manifest.permission.BLUETOOTH_SCAN);
        Boolean connect = result.get(Manifest.permission.BLUETOOTH_CONNECT);
        // A missing entry for either permission ends here without a message.
        if (scan != null) {
            if (connect != null) {
                // Both scan and connect must be granted. The BLUETOOTH entry is not checked.
                if (scan && connect) {
                    BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        if (adapter != null) {
                            // If bluetooth not enabled, then request the activity launcher component to enable bluetooth
                            if (adapter.isEnabled()) {
                                // If bluetooth is already on, the one-shot start follows at once.
                                ensureSingle(activity);
                            } else {
                                Intent turnBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // Turning bluetooth on continues in onEnableBluetoothResult.
                                enableBluetoothLauncher.launch(turnBluetoothIntent);
                            }
                        } else {
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.bluetooth_not_supported), true, true);
                        }
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.bluetooth_not_supported), true, true);
                    }
                }
            }
        }
    }

    /**
     * Result business for asking for the bluetooth permissions.
     *
     * @param result the result of the authorization process.
     */
    private void onBluetoothPermissionResultContinuous(MainActivity activity, final Map<String, Boolean> result) {
        // Only API 31+ calls this
        Boolean scan = result.get(Manifest.permission.BLUETOOTH_SCAN);
        Boolean connect = result.get(Manifest.permission.BLUETOOTH_CONNECT);
        if (scan != null) {
            if (connect != null) {
                if (scan && connect) {
                    BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        if (adapter != null) {
                            // If bluetooth not enabled, then request the activity launcher component to enable bluetooth
                            if (adapter.isEnabled()) {
                                ensureContinuous(activity);
                            } else {
                                Intent turnBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                enableBluetoothLauncherContinuous.launch(turnBluetoothIntent);
                            }
                        } else {
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.bluetooth_not_supported), true, true);
                        }
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.bluetooth_not_supported), true, true);
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the user enabling bluetooth or not.
     *
     * @param activityResult the result intent passed back from turning on Bluetooth with an intent
     *                       to let the user turn it on
     */
    private void onEnableBluetoothResult(MainActivity activity, final ActivityResult activityResult) {
        // If bluetooth was successfully activated, then go on to the next step
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            // Only RESULT_OK continues. A refusal shows an error and leaves the GPS state
            // unchanged.
            ensureSingle(activity);
        } else {
            // The string comes from the activity passed to the constructor, not from the callback
            // argument.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, this.activity.getString(R.string.unable_to_activate_bluetooth_adapter), true, true);
        }
    }

    /**
     * Handles the result of the user enabling bluetooth or not.
     *
     * @param activityResult the result intent passed back from turning on Bluetooth with an intent
     *                       to let the user turn it on
     */
    private void onEnableBluetoothResultContinuous(MainActivity activity, final ActivityResult activityResult) {
        // If bluetooth was successfully activated, then go on to the next step
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            ensureContinuous(activity);
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, this.activity.getString(R.string.unable_to_activate_bluetooth_adapter), true, true);
        }
    }

    /**
     * Sets the GPS source this object should use.
     * @param gpsSource The GPS source this object should use.
     */
    void setGpsSource(GpsSource gpsSource) {
        this.gpsSource = gpsSource;
    }

    /**
     * Resumes continuous auto-polling.  This is called only when GPS has been paused and activity
     * is resumed.
     * @param activity the main activity.
     */
    public void resumeContinuous(MainActivity activity) {
        // Select GPS source based on user's preferences, and obtain a GPS source object
        GpsSource source = selectSource(activity);
        // If everything is in order, then proceed to call the sequence of requests
        if (source != null) {
            // Check hardware for support or other prerequisites (not enablement of any applicable
            // hardware support, if any)
            GpsStatus status = source.checkHardware(activity, this, false);
            // Starting is set before requestContinuous so the state shows a request in progress
            // while any permission or enable callback is pending.
            if (status == GpsStatus.GPS_STATUS_OK) {
                // GPS paused request starting
                GpsSettingsFragment.setGpsStateStarting(activity, false);
                // Request GPS polling be turned-on or permission to do so - this is how the GPS
                // resume process begins
                requestContinuous(activity);
            } else if (status == GpsStatus.GPS_STATUS_FAIL) {
                // The hardware check failed, so the GPS state is reset and nothing else runs.
                GpsSettingsFragment.resetGpsState(activity);
            } else if (status == GpsStatus.GPS_STATUS_CALLBACK) {
                // GPS paused request starting
                GpsSettingsFragment.setGpsStateStarting(activity, false);
            }
        }
    }

    /**
     * Starts continuous GPS polling given that GPS is all set to go (querying to be turned on and permission
     * are satisfied already).
     * @param activity The application to run this code within.
     * @return The result of the operation.
     */
    public GpsStatus startContinuous(MainActivity activity) {
        // This stays GPS_STATUS_FAIL when no source is selected.
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            // Only OK and FAIL change the GPS state; any other result leaves it as is.
            returnValue = gpsSource.startReader(activity);
            if (returnValue == GpsStatus.GPS_STATUS_OK) {
                // and it is started
                GpsSettingsFragment.setGpsStateStarted(activity, false);
            } else if (returnValue == GpsStatus.GPS_STATUS_FAIL) {
                // Turn GPS auto-polling off in the preferences
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        return returnValue;
    }

    /**
     * Invokes running code to start continuous-auto polling, so long as the auto-polling requirements
     * are met.
     * @param activity the main activity.
     * @return The result of the operation.
     */
    public GpsStatus ensureContinuous(MainActivity activity) {
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            // A CALLBACK from ensureEnabled is returned without touching the GPS state.
            returnValue = gpsSource.ensureEnabled(activity);
            if (returnValue == GpsStatus.GPS_STATUS_OK) {
                // startContinuous updates the GPS state itself, so only a FAIL from ensureEnabled
                // resets it here.
                returnValue = startContinuous(activity);
            } else if (returnValue == GpsStatus.GPS_STATUS_FAIL) {
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        return returnValue;
    }

    /**
     * Function that kicks-off continuous auto-polling.
     * @param activity the main activity.
     * @return The result of the operation.
     */
    public GpsStatus requestContinuous(MainActivity activity) {
        // The steps run in order: requestPermissions, then ensureEnabled, then startReader. A
        // CALLBACK at any step ends this call, and the launcher callback later re-enters at
        // ensureContinuous.
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            // A CALLBACK status leaves the state as is and returns GPS_STATUS_FAIL, although the
            // request goes on in its callback.
            GpsStatus status = gpsSource.requestPermissions(activity, this, false);
            if (status == GpsStatus.GPS_STATUS_OK) {
                returnValue = ensureContinuous(activity);
            } else if (status == GpsStatus.GPS_STATUS_FAIL) {
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        // Any status other than OK is reported as a failure
        return returnValue;
    }

    /**
     * Stop location updates.
     *
     * @param activity The application to run this code within.
     */
    public void stop(MainActivity activity) {
        // Clearing the source makes the ensure and start methods do nothing until a resume selects
        // one again.
        if (gpsSource != null) {
            gpsSource.stopReader(activity);
            gpsSource = null;
        }
        // The state is reset even when nothing was running.
        GpsSettingsFragment.resetGpsState(activity);
    }

    /**
     * @return Accessor to permission launcher.
     */
    ActivityResultLauncher<String[]> getBluetoothPermissionLauncherContinuous() {
        return bluetoothPermissionLauncherContinuous;
    }

    /**
     * @return Accessor to enable bluetooth launcher.
     */
    ActivityResultLauncher<Intent> getEnableBluetoothLauncherContinuous() {
        return enableBluetoothLauncherContinuous;
    }

    /**
     * @return Accessor to enable bluetooth launcher.
     */
    public ActivityResultLauncher<Intent> getEnableBluetoothLauncher() {
        return enableBluetoothLauncher;
    }

    /**
     * @return Accessor to permission launcher.
     */
    public ActivityResultLauncher<String[]> getBluetoothPermissionLauncher() {
        return bluetoothPermissionLauncher;
    }

    /**
     * @return Accessor to permission launcher.
     */
    ActivityResultLauncher<String[]> getLocationPermissionLauncherContinuous() {
        return locationPermissionLauncherContinuous;
    }

    /**
     * @return Accessor to permission launcher.
     */
    ActivityResultLauncher<String[]> getLocationPermissionLauncher() {
        return locationPermissionLauncher;
    }

    /**
     * Saves whether a run-once or continuous request was running, then stops GPS.
     * @param activity the main activity.
     */
    public void savePauseState(MainActivity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stopped state is assumed when no update state was ever saved.
        String gpsState = pref.getString("gps_update_state", "gps_state_stopped");
        // A run-once (aka single or one-shot) request
        if (gpsState.equals("gps_state_starting_single") || gpsState.equals("gps_state_started_single")) {
            // Each branch maps the running mode to the pause state that resume() reads back.
            pref.edit().putString("gps_pause_state", "gps_paused_single").apply();
        // A continuous auto-poll request
        } else if (gpsState.equals("gps_state_starting_continuous") || gpsState.equals("gps_state_started_continuous")) {
            pref.edit().putString("gps_pause_state", "gps_paused_continuous").apply();
        // GPS is not operating
        } else {
            pref.edit().putString("gps_pause_state", "gps_paused_none").apply();
        }
        // The pause state is written first, so it records what was running before stop() resets
        // the GPS state.
        stop(activity);
    }

    /**
     * Registers the activity result launchers for location and bluetooth.
     *
     * @param activity The application to run this code within.
     */
    public void registerLaunchers(MainActivity activity) {
        // registerForActivityResult must be called before the activity is started, so this belongs
        // in the activity's creation path.
        locationPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                (result) -> onLocationPermissionResult(activity, result)
        );

        locationPermissionLauncherContinuous = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                (result) -> onLocationPermissionResultContinuous(activity, result)
        );

        // The bluetooth permission launchers exist only on API 31 and later. Below that their
        // getters return null, and BluetoothGpsSource does not use them there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermissionLauncher = activity.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    (result) -> onBluetoothPermissionResult(activity, result)
            );
            bluetoothPermissionLauncherContinuous = activity.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    (result) -> onBluetoothPermissionResultContinuous(activity, result)
            );
        }

        // Enabling bluetooth is registered on every API level, since both the old and the new
        // permission paths may need it.
        enableBluetoothLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onEnableBluetoothResult(activity, result)
        );
        enableBluetoothLauncherContinuous = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onEnableBluetoothResultContinuous(activity, result)
        );
    }

    /**
     * Resumes the one time polling.  This is called only when GPS has been paused and activity
     * is resumed.
     * @param activity the main activity.
     */
    public void resumeSingle(MainActivity activity) {
        // Select GPS source based on user's preferences, and obtain a GPS source object
        GpsSource source = selectSource(activity);
        // If everything is in order, then proceed to call the sequence of requests
        if (source != null) {
            // Check hardware for support or other prerequisites (not enablement of any applicable
            // hardware support, if any)
            GpsStatus status = source.checkHardware(activity, this, true);
            if (status == GpsStatus.GPS_STATUS_OK) {
                // GPS paused request starting
                GpsSettingsFragment.setGpsStateStarting(activity, true);
                // Request GPS polling be turned-on or permission to do so - this is how the GPS
                // resume process begins
                requestSingle(activity);
            } else if (status == GpsStatus.GPS_STATUS_FAIL) {
                GpsSettingsFragment.resetGpsState(activity);
            } else if (status == GpsStatus.GPS_STATUS_CALLBACK) {
                // GPS paused request starting
                GpsSettingsFragment.setGpsStateStarting(activity, true);
            }
        }
    }

    /**
     * Starts "start once" GPS polling given that GPS is all set to go (querying to be turned on and permission
     * are satisfied already).
     * @param activity The application to run this code within.
     * @return The result of the operation.
     */
    public GpsStatus startSingle(MainActivity activity) {
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            // A one-shot start goes through startDeferred, which makes NMEA readers stop after the
            // first fix.
            returnValue = gpsSource.startDeferred(activity);
            if (returnValue == GpsStatus.GPS_STATUS_OK) {
                // and it is started
                GpsSettingsFragment.setGpsStateStarted(activity, true);
            } else if (returnValue == GpsStatus.GPS_STATUS_FAIL) {
                // Turn GPS auto-polling off in the preferences
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        return returnValue;
    }


    /**
     * Invokes code to start one-shot polling.
     * @param activity the main activity.
     * @return The result of the operation.
     */
    public GpsStatus ensureSingle(MainActivity activity) {
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            returnValue = gpsSource.ensureEnabled(activity);
            if (returnValue == GpsStatus.GPS_STATUS_OK) {
                returnValue = startSingle(activity);
            } else if (returnValue == GpsStatus.GPS_STATUS_FAIL) {
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        return returnValue;
    }

    /**
     * Kicks off "do once" GPS polling, so long as the one-shot requirements
     * are met.
     * @param activity the main activity.
     * @return The result of the operation.
     */
    public GpsStatus requestSingle(MainActivity activity) {
        GpsStatus returnValue = GpsStatus.GPS_STATUS_FAIL;
        if (gpsSource != null) {
            // Unlike requestContinuous, this returns a CALLBACK status to the caller as is.
            returnValue = gpsSource.requestPermissions(activity, this, true);
            if (returnValue == GpsStatus.GPS_STATUS_OK) {
                returnValue = ensureSingle(activity);
            } else if (returnValue == GpsStatus.GPS_STATUS_FAIL) {
                GpsSettingsFragment.resetGpsState(activity);
            }
        }
        return returnValue;
    }

    /**
     * Resumes the GPS request saved by savePauseState().
     *
     * @param activity the main activity.
     */
    public void resume(MainActivity activity) {
        // See if the user has previously chosen to use GPS auto-poll - remember a paused state
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Without a saved pause state, nothing is resumed and the GPS state is reset.
        String pauseState = pref.getString("gps_pause_state", "gps_paused_none");
        // Resume a run-once (aka single or one-shot) request
        if (pauseState.equals("gps_paused_single")) {
            resumeSingle(activity);
        // Resume a continuous auto-poll request
        } else if (pauseState.equals("gps_paused_continuous")) {
            resumeContinuous(activity);
        // GPS is not operating
        } else {
            GpsSettingsFragment.resetGpsState(activity);
        }
    }
}
