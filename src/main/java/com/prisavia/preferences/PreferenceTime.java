/*
 * Dialog preference holding a time of day as milliseconds stored relative to UTC. It is paired
 * with a date preference under a sibling key, found by replacing the last "time" in this key with
 * "date". setValue and getValue convert between local and stored time using the zone offset in
 * force on that date. getSummary adds the stored time to the date and shows it locally and in UTC.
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
import java.util.TimeZone;

public class PreferenceTime extends DialogPreference {
    private long value = 0;

    @Override
    public CharSequence getSummary() {
        Calendar c = Calendar.getInstance();
        // Add the date offset only if the date has been set.
        long dateOffset = getDateMillis();
        if (dateOffset != 0) {
            c.setTimeInMillis(dateOffset);
            // The int cast holds for time-of-day values, since a day is 86,400,000 ms.
            c.add(Calendar.MILLISECOND, (int) value);
        } else
            c.setTimeInMillis(value);
        Date d = c.getTime();
        return DateFormatUtils.formatDate(d, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_TIME_WITHOUT_SECONDS) + "  (" +
               DateFormatUtils.formatDate(d, DateFormatUtils.DateFormatPattern.FORMAT_UTC_TIME_WITHOUT_SECONDS) + ")";
    }

    private long getDateMillis() {
        String dateKey = getDateKey();
        if (!dateKey.isEmpty() && (getSharedPreferences() != null))
            return getSharedPreferences().getLong(dateKey, 0);
        else
            return 0;
    }

    public String getDateKey() {
        String s = getKey();
        if (s != null) {
            int index = s.lastIndexOf("time");
            if (index != -1) {
                s = s.substring(0, index) + "date" + s.substring(index + 4);
                return s;
            }
        }
        // Empty when the key has no "time", so getDateMillis returns 0 and the time is shown on
        // its own.
        return "";
    }

    public long getValue() {
        // Example in a zone two hours ahead of UTC: a stored 28,800,000 (08:00) reads back as
        // 36,000,000 (10:00), and setValue reverses this.
        return value + TimeZone.getDefault().getOffset(value + getDateMillis());
    }

    public void setValue(long value) {
        // Remove the UTC offset for the set date prior to storing the time value
        value -= TimeZone.getDefault().getOffset(getDateMillis() + value);
        this.value = value;
        persistLong(value);
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Assigns without persisting, unlike setValue.
        value = getPersistedLong(0);
    }

    public PreferenceTime(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceTime(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
