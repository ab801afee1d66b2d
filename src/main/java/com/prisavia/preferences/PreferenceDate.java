/*
 * Dialog preference holding a date as epoch milliseconds, defaulting to local midnight today. Its
 * summary combines that date with the millisecond offset stored under a sibling key. That key is
 * found by replacing the last "date" in this key with "time", and the result is shown both locally
 * and in UTC.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.common.DateFormatUtils;

import java.util.Calendar;
import java.util.Date;

public class PreferenceDate extends DialogPreference {
    private long value = 0;

    /**
     * Local midnight of the current day: any moment today becomes 00:00:00.000 in the device time
     * zone.
     */
    private static long todayMidnightMillis() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Override
    public CharSequence getSummary() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        // Add the time offset only if the time has been set.
        long timeOffset;
        String timeKey = getTimeKey();
        if (!timeKey.isEmpty() && (getSharedPreferences() != null)) {
            timeOffset = getSharedPreferences().getLong(timeKey, 0);
            // A whole day of milliseconds (86,400,000) fits in an int, so the cast holds for
            // time-of-day offsets.
            if (timeOffset != 0)
                c.add(Calendar.MILLISECOND, (int) timeOffset);
        }
        Date d = c.getTime();
        return DateFormatUtils.formatDate(d, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE) + "  (" +
               DateFormatUtils.formatDate(d, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE) + ")";
    }

    public String getTimeKey() {
        String s = getKey();
        if (s != null) {
            int index = s.lastIndexOf("date");
            if (index != -1) {
                // Example: key "startdate" becomes "starttime"; the 4 skips the length of "date".
                s = s.substring(0, index) + "time" + s.substring(index + 4);
                return s;
            }
        }

        // Empty when the key is null or contains no "date", which makes getSummary skip the
        // offset.
        return "";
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
        long v = a.getInteger(index, 0);
        if (v == 0)
            v = todayMidnightMillis();
        return v;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        long v = getPersistedLong(0);
        if (v == 0)
            v = todayMidnightMillis();
        // The persisted value wins; otherwise today's midnight is saved, so the key exists after
        // the first attach.
        setValue(getPersistedLong(v));
    }

    public PreferenceDate(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceDate(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
