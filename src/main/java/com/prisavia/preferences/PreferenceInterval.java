/*
 * Dialog preference holding a duration in milliseconds and showing it as localized days, hours and
 * minutes. Duration splits the value into whole units, and formatInterval turns those units into
 * plural strings joined by spaces. getSummary feeds the current value through both.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.woad.R;

public class PreferenceInterval extends DialogPreference {
    private long value = 0;

    public static class Duration {
        private final int days;
        private final int hours;
        private final int minutes;

        Duration(long interval) {
            // Seconds and milliseconds are truncated. Example: 93,780,000 ms gives 1563 minutes,
            // so 1 day, 2 hours and 3 minutes.
            final long minutes = interval / (60 * 1000);

            days = (int) (minutes / (24 * 60));
            hours = (int) ((minutes - (days * 24 * 60)) / 60);
            this.minutes = (int) (minutes - (days * 24 * 60) - (hours * 60));
        }

        public int getDays() {
            return days;
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }
    }

    public static String formatInterval(Context context, long interval) {
        final StringBuilder sb = new StringBuilder(8);
        final Duration duration = new Duration(interval);
        if (context != null) {
            if (duration.getDays() > 0)
                sb.append(context.getResources().getQuantityString(
                                R.plurals.daysInterval, duration.getDays(), duration.getDays()));
            // Hours appear when non-zero, or when days and minutes both are, so 1 day 5 minutes is
            // rendered with 0 hours between them.
            if (((duration.getDays() > 0) && (duration.getMinutes() > 0)) || (duration.getHours() > 0)) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(context.getResources()
                                .getQuantityString(R.plurals.hoursInterval, duration.getHours(), duration.getHours()));
            }
            if (duration.getMinutes() > 0) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(context.getResources().getQuantityString(
                                R.plurals.minutesInterval, duration.getMinutes(), duration.getMinutes()));
            }
            // Under one minute, including 0, nothing was appended, so the zero-minute plural
            // becomes the whole text.
            if (sb.length() == 0)
                sb.append(context.getResources()
                                .getQuantityString(R.plurals.minutesInterval, duration.getMinutes(), duration.getMinutes()));
        }
        // Empty when context is null.
        return sb.toString();
    }

    @Override
    public CharSequence getSummary() {
        return formatInterval(getContext(), value);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
        persistLong(value);
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        return (long) a.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Reads only the persisted value, 0 when absent, and writes it back through setValue.
        setValue(getPersistedLong(0));
    }

    public PreferenceInterval(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceInterval(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
