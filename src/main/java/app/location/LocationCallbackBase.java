package app.location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

/**
 * Receives location results and location availability changes.
 */
public abstract class LocationCallbackBase {

    /**
     * Only results must be handled. Availability changes are ignored unless the method is
     * overridden.
     */
    public abstract void onLocationResult(LocationResult locationResult);

    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // Default empty implementation
    }
}
