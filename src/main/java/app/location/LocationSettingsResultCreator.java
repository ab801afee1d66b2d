/*
 * Decodes a LocationSettingsResult from a field-tagged parcel, reading headers until the end
 * position taken from the object header. Field 1 is a Status and field 2 a LocationSettingsStates,
 * each built by that type's CREATOR.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import parcel.ParcelReader;

public final class LocationSettingsResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Both stay null when their field is absent and are passed on as null.
        Status status = null;
        LocationSettingsStates locationSettingsStates = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                status = (Status) ParcelReader.createParcelable(parcel, header, Status.CREATOR);
            } else if (fieldId != 2) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                locationSettingsStates = (LocationSettingsStates) ParcelReader.createParcelable(parcel, header, LocationSettingsStates.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new LocationSettingsResult(status, locationSettingsStates);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsResult[size];
    }
}
