/*
 * Contract for a fused location client: start updates for a request, delivered to a callback on a
 * given Looper; stop them by callback; or flush. Each call returns a PendingOperation.
 */
package app.location;

import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import tasks.CancelHandle;
import tasks.PendingOperation;

public interface LocationClientApi {
    PendingOperation removeLocationUpdates(LocationCallbackBase callback);
    PendingOperation flushLocations(int locationFlags, CancelHandle cancelHandle);
    PendingOperation requestLocationUpdates(LocationRequest locationRequest, LocationCallbackBase callback, Looper looper);
}
