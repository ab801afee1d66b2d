/*
 * Client-side wrapper for a remote ILocationCallback binder, created by
 * LocationCallbackStub.asInterface when the binder has no same-process implementation; its
 * descriptor matches the one the stub registers.
 */
package app.location;

import android.os.IBinder;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.request.ServiceProxy;

public final class LocationCallbackProxy extends ServiceProxy implements LocationCallback {
    LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        throw null;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        throw null;
    }

    @Override
    public final void onFlush() {
        throw null;
    }
}
