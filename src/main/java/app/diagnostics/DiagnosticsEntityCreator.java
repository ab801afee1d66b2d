/*
 * Rebuilds a FavaDiagnosticsEntity from a safe-parcel. The object header gives the offset where
 * the object ends, and tagged fields are read until that offset: field 1 and field 3 become ints
 * and field 2 becomes a string. newArray supplies the typed array that Parcelable.Creator
 * requires.
 */
package app.diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int firstInt = 0;
        String text = null;
        int secondInt = 0;
        // A field missing from the parcel keeps its default of 0 or null. An unknown field id is
        // skipped by its encoded length rather than rejected, so a parcel with extra fields still
        // parses.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                firstInt = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                text = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondInt = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Confirms that reading stopped exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(firstInt, text, secondInt);
    }

    @Override
    public final Object[] newArray(int i) {
        return new FavaDiagnosticsEntity[i];
    }
}
