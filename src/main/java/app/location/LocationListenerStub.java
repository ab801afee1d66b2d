/*
 * Base for in-process location listeners; asInterface returns the local LocationListener
 * registered under the ILocationListener descriptor, or otherwise a LocationListenerProxy around
 * the binder.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;

import app.location.request.ServiceStub;

public abstract class LocationListenerStub extends ServiceStub implements LocationListener {
    public static LocationListener asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        return queryLocalInterface instanceof LocationListener ? (LocationListener) queryLocalInterface : new LocationListenerProxy(iBinder);
    }

    protected LocationListenerStub() {
        super(null);
    }
}
