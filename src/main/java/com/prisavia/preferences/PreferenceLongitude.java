/*
 * Dialog preference holding a longitude in degrees as a double, summarized through
 * CoordinateUtils. SharedPreferences cannot store a double, so the value is persisted as its raw
 * IEEE 754 bit pattern in a long and decoded back on attach.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.common.CoordinateUtils;

public class PreferenceLongitude extends DialogPreference {
    private double value = 0;

    @Override
    public CharSequence getSummary() {
        return CoordinateUtils.formatLongitudeAccuracy(value, null, getContext());
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        // The exact bit pattern is kept, so reading it back yields the identical double.
        persistLong(Double.doubleToRawLongBits(value));
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        String v = a.getString(index);
        return v;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // An absent key gives 0 bits, decoding to 0.0 degrees.
        long v = getPersistedLong(0);

        setValue(Double.longBitsToDouble(v));
    }

    public PreferenceLongitude(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceLongitude(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
