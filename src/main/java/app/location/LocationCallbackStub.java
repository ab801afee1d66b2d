/*
 * Receives location callback transactions arriving through a binder, decodes each payload and
 * forwards it to the callback method a concrete subclass implements.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.request.ParcelUtil;
import app.location.request.ServiceStub;

public abstract class LocationCallbackStub extends ServiceStub implements LocationCallback {
    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    /**
     * Returns the same-process object when the binder holds a LocationCallback under this
     * descriptor, which avoids parceling; otherwise it wraps the binder in a
     * LocationCallbackProxy.
     */
    public static LocationCallback asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        return queryLocalInterface instanceof LocationCallback ? (LocationCallback) queryLocalInterface : new LocationCallbackProxy(iBinder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 carries a LocationResult, code 2 a LocationAvailability and code 3 no payload;
        // any other code returns false to report it as unhandled.
        if (code == 1) {
            LocationResult locationResult = (LocationResult) ParcelUtil.readParcelable(data, LocationResult.CREATOR);
            // The parcel is checked after reading and before the callback runs, so the subclass is
            // called only once the payload has been read.
            ParcelUtil.validateParcel(data);
            onLocationResult(locationResult);
        } else if (code == 2) {
            LocationAvailability locationAvailability = (LocationAvailability) ParcelUtil.readParcelable(data,
                    LocationAvailability.CREATOR);
            ParcelUtil.validateParcel(data);
            onLocationAvailability(locationAvailability);
        } else {
            if (code != 3) {
                return false;
            }
            onFlush();
        }
        return true;
    }
}
