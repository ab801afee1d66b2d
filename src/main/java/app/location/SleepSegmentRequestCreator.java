/*
 * Decodes a SleepSegmentRequest from a field-tagged parcel: field 1 is a typed list built with
 * zzas.CREATOR, field 2 is an int, and other ids are skipped.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.SleepSegmentRequest;
import com.google.android.gms.location.zzas;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class SleepSegmentRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Stays null when field 1 is absent, and that null is passed to the SleepSegmentRequest
        // constructor unchanged.
        ArrayList entries = null;
        // Defaults to 0 when field 2 is absent.
        int requestedDataType = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                entries = ParcelReader.createTypedList(parcel, header, zzas.CREATOR);
            } else if (fieldId != 2) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                requestedDataType = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SleepSegmentRequest(entries, requestedDataType);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SleepSegmentRequest[size];
    }
}
