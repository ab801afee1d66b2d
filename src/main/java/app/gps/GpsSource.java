package app.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

/**
 * Determines the source of GPS data, and provides a standardized interface to access it.
 */
public abstract class GpsSource {

    /**
     * Saves a location to the preferences, so other parts of the program can use it.
     * @param context The context used to store the preferences.
     * @param location The location to store.
     */
    public static void saveLocation(final Context context, final Location location) {
        // A null context, preferences or editor skips the save without any message. Only a null
        // location warns the user.
        if (location != null) {
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        // SharedPreferences has no double type, so the coordinates are stored as
                        // raw long bits. Readers must turn them back with Double.longBitsToDouble.
                        editor.putLong("gps_longitude", Double.doubleToRawLongBits(location.getLongitude()))
                                .putLong("gps_latitude", Double.doubleToRawLongBits(location.getLatitude()))
                                .putLong("gps_time", location.getTime())
                                .putBoolean("gps_valid", true);
                        // speed, 1 m/s is 1.94384 knots
                        if (location.hasSpeed()) {
                            editor.putFloat("gps_speed_ms", location.getSpeed());
                            // For example, 10 m/s is stored as 19.4384 knots.
                            editor.putFloat("gps_speed_knots", location.getSpeed() * 1.94384F);
                        } else {
                            // Float.MAX_VALUE marks an unknown speed. Readers must check for it
                            // before using the value as a speed.
                            editor.putFloat("gps_speed_ms", Float.MAX_VALUE);
                            editor.putFloat("gps_speed_knots", Float.MAX_VALUE);
                        }
                        // bearing
                        if (location.hasBearing()) {
                            editor.putFloat("gps_bearing", location.getBearing());
                        } else {
                            // Float.MAX_VALUE marks an unknown bearing, as it does for speed.
                            editor.putFloat("gps_bearing", Float.MAX_VALUE);
                        }
                        // The settings fragment gets the same editor, so anything it puts is
                        // applied in the same batch as the location.
                        GpsSettingsFragment.updateFromLocation(editor, preferences, location);
                        // apply() commits the batch in memory at once and writes it to disk in the
                        // background.
                        editor.apply();
                    }
                }
            }
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.gps_not_valid), true, false);
        }
    }

    /**
     * Some GPS sources need permission.  This call requests necessary permission.
     * @param activity The main activity of the application.
     * @param gpsManager The GPS manager that controls what happens in a callback.
     * @param isSingle True for a single pull request, false for continuous updates.
     * @return A status on the permission request.
     */
    abstract GpsStatus requestPermissions(final MainActivity activity, final GpsManager gpsManager, boolean isSingle);

    /**
     * Requests any needed support to turn on a valid GPS source.
     * @param activity The main activity of the application.
     * @return A status on the result of the call.
     */
    abstract GpsStatus ensureEnabled(final MainActivity activity);

    /**
     * Some GPS sources need hardware, or need the hardware to be turned on.  This call ensures the
     * hardware was discovered.
     * @param activity The main activity of the application.
     * @param gpsManager The GPS manager that controls what happens in a callback.
     * @param isSingle True for a single pull request, false for continuous updates.
     * @return A status on the result of the call.
     */
    abstract GpsStatus checkHardware(final MainActivity activity, final GpsManager gpsManager, boolean isSingle);

    /**
     * Starts a GPS reader or updater.
     * @param activity The main activity of the application.
     * @return A status on the result of the call.
     */
    abstract GpsStatus startReader(final MainActivity activity);

    /**
     * Starts a GPS reader for a one-shot request.
     * @param activity The main activity of the application.
     * @return A status on the result of the call.
     */
    abstract GpsStatus startDeferred(final MainActivity activity);

    /**
     * Stops a GPS reader or an updater.
     */
    abstract void stopReader(final MainActivity activity);
}
