/*
 * Edits a PreferenceInterval as separate day, hour and minute pickers. onCreateDialogView finds
 * and configures the pickers, and onBindDialogView splits the stored milliseconds into them.
 * onDialogClosed adds the picker values back into milliseconds and stores the total only on a
 * positive result. The picker fields are null until the dialog view is created, and each helper
 * tolerates a missing picker.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.woad.R;

/**
 * Dialog with day, hour and minute pickers for an interval preference.
 *
 * @see PreferenceInterval
 */
public class IntervalPickerDialog extends PreferenceDialogFragmentCompat {
    private NumberPicker dayPicker = null;
    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;

    public IntervalPickerDialog() {
        super();
    }

    /**
     * Each picker ranges from 0 to maxValue and shows values through a localized suffix format
     * string; its input filters are then removed via CoordinateUtils.
     */
    private static void setupPicker(Context context, NumberPicker picker, int maxValue, int suffixStringId) {
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(maxValue);
            picker.setFormatter((value) -> context.getString(suffixStringId, value));
            CoordinateUtils.removeInputFilters(picker);
        }
    }

    static IntervalPickerDialog newInstance(String key) {
        final IntervalPickerDialog fragment = new IntervalPickerDialog();
        final Bundle bundle = new Bundle(1);

        // The key is stored under "key", the argument PreferenceDialogFragmentCompat uses to look
        // up its preference.
        bundle.putString("key", key);
        fragment.setArguments(bundle);

        return fragment;
    }

    private static void setPickerValue(NumberPicker picker, int value) {
        if (picker != null) {
            picker.setValue(value);
        }
    }

    private static long readPickerMillis(NumberPicker picker, long multiplier) {
        if (picker != null) {
            // Clearing focus commits a value still being typed before getValue is read; the int
            // value times a long multiplier is computed as a long.
            picker.clearFocus();
            return picker.getValue() * multiplier;
        } else {
            return 0L;
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View root = super.onCreateDialogView(context);

        if (root != null) {
            dayPicker = root.findViewById(R.id.day_picker);
            hourPicker = root.findViewById(R.id.hour_picker);
            minutePicker = root.findViewById(R.id.minute_picker);

            // Days reach 90, hours 24 and minutes 59.
            setupPicker(context, dayPicker, 90, R.string.days_picker_suffix_string);
            setupPicker(context, hourPicker, 24, R.string.hours_picker_suffix_string);
            setupPicker(context, minutePicker, 59, R.string.minutes_picker_suffix_string);
        }

        return root;
    }

    @Override
    protected void onBindDialogView(View view) {
        DialogPreference preference = getPreference();

        if (preference instanceof PreferenceInterval) {
            long intervalInMilliseconds = ((PreferenceInterval) preference).getValue();
            // Duration splits the stored milliseconds into the parts set on each picker.
            PreferenceInterval.Duration duration = new PreferenceInterval.Duration(intervalInMilliseconds);

            setPickerValue(dayPicker, duration.getDays());
            setPickerValue(hourPicker, duration.getHours());
            setPickerValue(minutePicker, duration.getMinutes());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof PreferenceInterval) {
                PreferenceInterval intervalPreference = (PreferenceInterval) preference;
                // Example: 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000 + 1,800,000 =
                // 95,400,000 ms; a missing picker contributes 0.
                long daysInMilliseconds = readPickerMillis(dayPicker, 24L * 60L * 60L * 1000L);
                long hoursInMilliseconds = readPickerMillis(hourPicker, 60L * 60L * 1000L);
                long minutesInMilliseconds = readPickerMillis(minutePicker, 60L * 1000L);

                intervalPreference.setValue(daysInMilliseconds + hoursInMilliseconds + minutesInMilliseconds);
            }
        }
    }
}
