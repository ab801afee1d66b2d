/*
 * Rebuilds LocationSettingsStates from a field-tagged parcel: the object header gives the end
 * position, and each field header's id, 1 to 6, selects which boolean it sets. Ids 1 to 3 are the
 * usable flags for GPS, network location and BLE, and 4 to 6 the matching present flags.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationSettingsStates;

import parcel.ParcelReader;

public final class LocationSettingsStatesCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Each flag stays false when its field is absent, and a repeated field keeps the last
        // value read.
        boolean gpsUsable = false;
        boolean networkLocationUsable = false;
        boolean bleUsable = false;
        boolean gpsPresent = false;
        boolean networkLocationPresent = false;
        boolean blePresent = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    gpsUsable = ParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    networkLocationUsable = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    bleUsable = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    gpsPresent = ParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    networkLocationPresent = ParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    blePresent = ParcelReader.readBoolean(parcel, header);
                    break;
                // Unknown ids are skipped rather than rejected, so extra fields do not stop
                // decoding.
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Constructor argument order mirrors field ids 1 to 6.
        return new LocationSettingsStates(gpsUsable, networkLocationUsable, bleUsable, gpsPresent, networkLocationPresent, blePresent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsStates[size];
    }
}
