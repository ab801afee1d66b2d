/*
 * Orders Feature objects by G() using its compareTo, and breaks ties by the long H(), smaller
 * first; INSTANCE is the only instance, since the constructor is private.
 */
package feature.request.parcel;

import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.Comparator;

public final class FeatureComparator implements Comparator {
    public static final FeatureComparator INSTANCE = new FeatureComparator();

    private FeatureComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        Feature firstFeature = (Feature) first;
        Feature secondFeature = (Feature) second;
        // reads the creator so that ApiFeatureRequest is initialised
        Parcelable.Creator<ApiFeatureRequest> creator = ApiFeatureRequest.CREATOR;
        if (!firstFeature.G().equals(secondFeature.G())) {
            return firstFeature.G().compareTo(secondFeature.G());
        }
        long firstValue = firstFeature.H();
        long secondValue = secondFeature.H();
        // Three-way compare of the two longs, e.g. 5 against 9 gives -1, 9 against 5 gives 1;
        // arguments that are not Feature fail at the casts above with ClassCastException.
        return firstValue < secondValue ? -1 : firstValue == secondValue ? 0 : 1;
    }
}
