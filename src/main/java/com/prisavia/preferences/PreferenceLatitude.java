/*
 * Dialog preference holding a latitude in degrees as a double, summarized through CoordinateUtils.
 * SharedPreferences has no double type, so setValue persists the raw IEEE 754 bits as a long and
 * onSetInitialValue converts them back exactly.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.common.CoordinateUtils;

public class PreferenceLatitude extends DialogPreference {
    private double value = 0;

    @Override
    public CharSequence getSummary() {
        return CoordinateUtils.formatLatitudeAccuracy(value, null, getContext());
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        // Stores the bit pattern rather than a rounded value, so the round trip loses no
        // precision.
        persistLong(Double.doubleToRawLongBits(value));
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        String v = a.getString(index);
        return v;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A missing key yields 0 bits, which decode to 0.0.
        long v = getPersistedLong(0);

        setValue(Double.longBitsToDouble(v));
    }

    public PreferenceLatitude(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceLatitude(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
