/*
 * Wraps a LocationSettingsResult as an ApiResponse by handing it to the base constructor.
 */
package app.location;

import com.google.android.gms.location.LocationSettingsResult;

import api.ApiResponse;

public class LocationSettingsResponse extends ApiResponse {
    public LocationSettingsResponse(LocationSettingsResult result) {
        super(result);
    }
}
