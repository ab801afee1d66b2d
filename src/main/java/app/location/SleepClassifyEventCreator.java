/*
 * Decodes a SleepClassifyEvent from a field-tagged parcel, looping until the end position taken
 * from the object header. Fields 1 to 7 and 9 are ints, field 8 is the only boolean, and every
 * field is optional.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.SleepClassifyEvent;

import parcel.ParcelReader;

public final class SleepClassifyEventCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // All values start at 0 or false, so a parcel holding only fields 1 and 2 yields an event
        // whose other seven values are 0 or false.
        int timestampSec = 0;
        int confidence = 0;
        int motion = 0;
        int light = 0;
        int noise = 0;
        int lightDiff = 0;
        int nightOrDay = 0;
        int presenceConfidence = 0;
        boolean powerOn = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    timestampSec = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    confidence = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    motion = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    light = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    noise = ParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    lightDiff = ParcelReader.readInt(parcel, header);
                    break;
                case 7:
                    nightOrDay = ParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    // Field 8 is the one field read with readBoolean.
                    powerOn = ParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    presenceConfidence = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Any other id is skipped, so unknown fields are tolerated.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-id order, with powerOn before presenceConfidence, which differs
        // from the order in which the locals are declared.
        return new SleepClassifyEvent(timestampSec, confidence, motion, light, noise, lightDiff, nightOrDay, powerOn, presenceConfidence);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SleepClassifyEvent[size];
    }
}
