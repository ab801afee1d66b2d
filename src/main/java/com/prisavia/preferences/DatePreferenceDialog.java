/*
 * Shows a spinner date picker for a PreferenceDate and saves the chosen day back to it.
 * onCreateDialogView finds the picker in the dialog layout and limits it to 364 days either side
 * of now. onBindDialogView then loads the stored value into it, or today's date when that value is
 * 0. onDialogClosed writes the chosen day only on a positive result. The datePicker field carries
 * the view between these callbacks, so onCreateDialogView has to run before the other two use it.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.woad.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePreferenceDialog extends PreferenceDialogFragmentCompat {
    private DatePicker datePicker = null;

    public DatePreferenceDialog() { }

    /**
     * The key goes into the "key" argument, which PreferenceDialogFragmentCompat reads to find the
     * preference that getPreference() returns.
     */
    static DatePreferenceDialog newInstance(final String key) {
        final DatePreferenceDialog datePreferenceDialog = new DatePreferenceDialog();
        final Bundle arguments = new Bundle(1);
        arguments.putString("key", key);
        datePreferenceDialog.setArguments(arguments);
        return datePreferenceDialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        final DialogPreference dialogPreference = getPreference();
        if (dialogPreference instanceof PreferenceDate) {
            if (datePicker != null) {
                final Calendar calendar = Calendar.getInstance();
                final long dateInMilliseconds = ((PreferenceDate)dialogPreference).getValue();
                // A stored 0 means no date has been saved yet, so the picker opens on today.
                if (dateInMilliseconds != 0) {
                    calendar.setTimeInMillis(dateInMilliseconds);
                } else {
                    calendar.setTime(new Date());
                }
                // Calendar months run 0 to 11, which is the range updateDate expects, so no offset
                // is needed.
                datePicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
            }
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        final View view = super.onCreateDialogView(context);
        if (view != null) {
            datePicker = view.findViewById(R.id.date_picker);
            if (datePicker != null) {
                final Calendar calendar = Calendar.getInstance();
                // Limit the picker to 364 days either side of today
                datePicker.setMinDate(calendar.getTimeInMillis() - (364L * 24L * 60L * 60L * 1000L));
                // 364 days is 31,449,600,000 ms, which is beyond the int range, so the long
                // suffixes keep the product from overflowing.
                datePicker.setMaxDate(calendar.getTimeInMillis() + (364L * 24L * 60L * 60L * 1000L));
                datePicker.setSpinnersShown(true);
            }
        }
        return view;
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof PreferenceDate) {
                final PreferenceDate preference = (PreferenceDate)dialogPreference;
                // The day is stored as 00:00:00 in UTC, so the saved milliseconds do not depend on
                // the device time zone.
                final Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendarUTC.set(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        0, 0, 0);
                preference.setValue(calendarUTC.getTimeInMillis());
            }
        }
    }
}
