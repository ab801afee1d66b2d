/*
 * Rebuilds a Feature from a Parcel by reading tagged fields up to the end position taken from the
 * object header, then checking that reading stopped there.
 */
package app.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import com.google.android.gms.common.Feature;

public final class FeatureCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: version -1, old version 0 and name
        // null.
        long version = -1;
        int oldVersion = 0;
        String name = null;
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // Field ids other than 1 to 3 are skipped, so the fields after them are still read.
            switch(ParcelReader.getFieldId(header)) {
                case 1: {
                    name = ParcelReader.createString(parcel, header);
                    break;
                }
                case 2: {
                    oldVersion = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 3: {
                    version = ParcelReader.readLong(parcel, header);
                    break;
                }
                default: {
                    ParcelReader.skipField(parcel, header);
                    break;
                }
            }
        }

        ParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, oldVersion, version);
    }

    @Override
    public final Object[] newArray(int i) {
        // Entries start as null.
        return new Feature[i];
    }
}
