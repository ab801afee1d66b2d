/*
 * Binder-facing callback with three events, flush, availability change and location result, which
 * LocationCallbackStub dispatches from transaction codes 3, 2 and 1.
 */
package app.location;

import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallback extends IInterface {
    void onFlush();

    void onLocationAvailability(LocationAvailability locationAvailability);

    void onLocationResult(LocationResult locationResult);
}
