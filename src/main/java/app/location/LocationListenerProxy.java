/*
 * Wraps a remote ILocationListener binder for LocationListenerStub.asInterface when no
 * same-process implementation exists.
 */
package app.location;

import android.os.IBinder;

import app.location.request.ServiceProxy;

public final class LocationListenerProxy extends ServiceProxy implements LocationListener {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }
}
