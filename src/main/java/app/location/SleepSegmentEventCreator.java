/*
 * Decodes a SleepSegmentEvent from a field-tagged parcel: ids 1 and 2 are long millisecond times,
 * 3 to 5 are ints, and unknown ids are skipped until the header's end position.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.SleepSegmentEvent;

import parcel.ParcelReader;

public final class SleepSegmentEventCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Missing fields default to 0, so an absent field 2 leaves a segment with endTimeMillis 0.
        long startTimeMillis = 0;
        long endTimeMillis = 0;
        int status = 0;
        int missingDataSeconds = 0;
        int numDataPoints = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                startTimeMillis = ParcelReader.readLong(parcel, header);
            } else if (fieldId == 2) {
                endTimeMillis = ParcelReader.readLong(parcel, header);
            } else if (fieldId == 3) {
                status = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 4) {
                missingDataSeconds = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 5) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                numDataPoints = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SleepSegmentEvent(startTimeMillis, endTimeMillis, status, missingDataSeconds, numDataPoints);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SleepSegmentEvent[size];
    }
}
