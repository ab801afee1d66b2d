/*
 * Dialog preference holding a session format string that is shown unchanged as the summary.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

public class PreferenceSessionSettings extends DialogPreference {
    private String value = null;

    private void setValue(String value) {
        this.value = value;
        // Writing here stores the fallback on the first attach.
        persistString(value);
    }

    @Override
    public CharSequence getSummary() {
        return value;
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        String v = a.getString(index);

        return v;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The fallback comes from the sessionDefaultFormat string resource via
        // MainActivity.getInstance(), not from the XML default, so an activity instance must exist
        // when the preference is attached.
        String v = MainActivity.getInstance().getString(R.string.sessionDefaultFormat);
        setValue(getPersistedString(v));
    }

    public PreferenceSessionSettings(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
