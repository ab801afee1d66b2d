package app.location;

import com.google.android.gms.location.LocationSettingsRequest;

import tasks.PendingOperation;

public interface SettingsClient {
    /**
     * The outcome is delivered through the returned PendingOperation.
     */
    PendingOperation checkLocationSettings(LocationSettingsRequest request);
}
