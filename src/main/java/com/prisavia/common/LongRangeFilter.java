package com.prisavia.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that refuses an edit when the resulting text is not a number or is above max.
 * Empty text, and a number still below min (more digits may raise it), are let through.
 */
public class LongRangeFilter implements InputFilter {
    private final long min;
    private final long max;

    public LongRangeFilter(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value > max) {
                return "";
            }
            return null;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
