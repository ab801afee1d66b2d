package app.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.woad.MainActivity;

/**
 * The phone's own location, from the platform's LocationManager. The priority and the update
 * interval come from the internal GPS settings (app.settings.GpsSettingsFragment).
 */
public class FusedLocationProvider extends GpsReaderFactory {

    // Priority codes of the internal GPS settings
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_PASSIVE = 105;

    private LocationManager locationManager = null;
    private LocationListener listener = null;

    FusedLocationProvider() {
        super();
    }

    private static boolean hasPermission(final Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * High accuracy asks the GPS, no power listens passively to fixes others asked for, and the
     * others take the fused provider where the device has it.
     */
    private String selectProvider(final Context context) {
        switch (app.settings.GpsSettingsFragment.getPriorityCode(context)) {
            case PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case PRIORITY_PASSIVE:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                if (locationManager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) {
                    return LocationManager.FUSED_PROVIDER;
                }
                return LocationManager.GPS_PROVIDER;
        }
    }

    @Override
    GpsStatus requestPermissions(final MainActivity activity, final GpsManager gpsManager, boolean isSingle) {
        if (hasPermission(activity)) {
            return GpsStatus.GPS_STATUS_OK;
        }
        // The chain resumes in the launcher's callback.
        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (isSingle) {
            gpsManager.getLocationPermissionLauncher().launch(permissions);
        } else {
            gpsManager.getLocationPermissionLauncherContinuous().launch(permissions);
        }
        return GpsStatus.GPS_STATUS_CALLBACK;
    }

    @Override
    GpsStatus ensureEnabled(final MainActivity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return (locationManager != null) ? GpsStatus.GPS_STATUS_OK : GpsStatus.GPS_STATUS_FAIL;
    }

    @Override
    GpsStatus checkHardware(final MainActivity activity, final GpsManager gpsManager, boolean isSingle) {
        return GpsStatus.GPS_STATUS_OK;
    }

    /**
     * Listens for fixes; a single request stops listening after the first one.
     */
    private GpsStatus listen(final MainActivity activity, final boolean single) {
        if (locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        stopReader(activity);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                GpsSource.saveLocation(activity, location);
                if (single) {
                    stopReader(activity);
                    GpsSettingsFragment.resetGpsState(activity);
                }
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                // A source that is turned off delivers nothing more.
            }
        };
        try {
            locationManager.requestLocationUpdates(selectProvider(activity),
                    single ? 0 : app.settings.GpsSettingsFragment.getUpdateIntervalMillis(activity),
                    0.0F, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            listener = null;
            return GpsStatus.GPS_STATUS_FAIL;
        }
        return GpsStatus.GPS_STATUS_OK;
    }

    @Override
    GpsStatus startReader(final MainActivity activity) {
        return listen(activity, false);
    }

    @Override
    GpsStatus startDeferred(final MainActivity activity) {
        return listen(activity, true);
    }

    @Override
    void stopReader(final MainActivity activity) {
        if ((locationManager != null) && (listener != null)) {
            locationManager.removeUpdates(listener);
        }
        listener = null;
    }
}
