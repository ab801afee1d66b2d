/*
 * Dialog that edits a PreferenceTime as hours and minutes on a 24-hour TimePicker, converting to
 * and from the milliseconds-since-midnight value the preference holds. onCreateDialogView finds
 * the picker, onBindDialogView loads the stored time into it, and onDialogClosed writes it back on
 * OK.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.woad.R;

public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Null until onCreateDialogView finds the picker; the bind and close paths both skip their
     * work while it is null.
     */
    private TimePicker timePicker = null;

    /**
     * Callers build instances through newInstance, which sets the key argument.
     */
    public TimePreferenceDialog() {
    }

    static TimePreferenceDialog newInstance(String prefKey) {
        TimePreferenceDialog timePreferenceDialog = new TimePreferenceDialog();
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", prefKey);
        timePreferenceDialog.setArguments(bundle);
        return timePreferenceDialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        if (timePicker != null) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof PreferenceTime) {
                PreferenceTime preferenceTime = (PreferenceTime) dialogPreference;
                // Minutes since midnight
                long minutes = ((preferenceTime.getValue() % 86400000L) / 60000L);
                int hour = (int) minutes / 60;
                int minute = (int) minutes - (hour * 60);
                // setHour and setMinute exist only from API 23; older releases use the deprecated
                // setCurrentHour and setCurrentMinute.
                if (Build.VERSION.SDK_INT >= 23 ) {
                    timePicker.setHour(hour);
                    timePicker.setMinute(minute);
                } else {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                }
            }
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        if (view != null) {
            timePicker = view.findViewById(R.id.edit_time);
            if (timePicker != null) {
                timePicker.setIs24HourView(true);
            }
        }
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof PreferenceTime) {
                if (timePicker != null) {
                    PreferenceTime preferenceTime = (PreferenceTime) dialogPreference;
                    // Picking 14:30 stores (14 × 60 + 30) × 60 × 1000 = 52200000, computed in long
                    // arithmetic.
                    int hour;
                    int minute;
                    if (Build.VERSION.SDK_INT >= 23 ) {
                        hour = timePicker.getHour();
                        minute = timePicker.getMinute();
                    } else {
                        hour = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                    }
                    // Milliseconds since midnight
                    preferenceTime.setValue(((hour * 60L + minute) * 60L) * 1000L);
                }
            }
        }
    }
}
