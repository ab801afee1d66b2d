/*
 * Static entry point to location features. The API objects are single shared instances created
 * once when the class loads, while the two factory methods build a new client bound to the given
 * Activity on every call. Geofencing and settings APIs are backed by PassiveLocationChecker and
 * GpsStatusChecker.
 */
package app.location;

import android.app.Activity;

import api.ClientApi;
import app.location.request.FusedLocationApiImpl;
import app.location.request.FusedLocationClient;
import app.location.request.GpsStatusChecker;
import app.location.request.LocationSettingsClient;
import app.location.request.PassiveLocationChecker;

public abstract class LocationServices {
    public static final ClientApi API = FusedLocationClient.CLIENT;

    public static final FusedLocationApi FusedLocationApi = new FusedLocationApiImpl();
    public static final GeofencingApi GeofencingApi = new PassiveLocationChecker();
    public static final SettingsApi SettingsApi = new GpsStatusChecker();

    public static LocationClientApi getFusedLocationClient(Activity activity) {
        return new FusedLocationClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new LocationSettingsClient(activity);
    }
}
