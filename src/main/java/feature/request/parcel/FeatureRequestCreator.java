/*
 * Rebuilds an ApiFeatureRequest from a parcel with ParcelReader: reads the header for the end
 * position, then reads fields by id until that position (1 a Feature list, 2 a boolean, 3 and 4
 * strings) and builds the object from what was read.
 */
package feature.request.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import parcelio.ParcelReader;

import java.util.ArrayList;

public final class FeatureRequestCreator implements Parcelable.Creator {
    public FeatureRequestCreator() {
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array of the requested size with every element null.
        return new ApiFeatureRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readHeader(in);
        ArrayList stripGms = null;
        String locale = null;
        String accountName = null;
        boolean isAuth = false;

        // Fields may come in any order; an absent field keeps null or false, and a repeated id
        // overwrites the earlier value.
        while(in.dataPosition() < end) {
            int field = ParcelReader.readObjectHeader(in);
            int id = ParcelReader.getFieldId(field);
            switch (id) {
                case 1:
                    stripGms = ParcelReader.readTypedList(in, field, Feature.CREATOR);
                    break;
                case 2:
                    isAuth = ParcelReader.readBoolean(in, field);
                    break;
                case 3:
                    locale = ParcelReader.readString(in, field);
                    break;
                case 4:
                    accountName = ParcelReader.readString(in, field);
                    break;
                // Unknown ids are skipped so the fields after them are still read.
                default:
                    ParcelReader.skipUnknownField(in, field);
            }
        }

        ParcelReader.finishHeader(in, end);
        return new ApiFeatureRequest(stripGms, isAuth, locale, accountName);
    }

}
