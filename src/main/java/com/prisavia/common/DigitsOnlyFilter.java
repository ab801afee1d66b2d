package com.prisavia.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that keeps the digits 0 to 9.
 */
public class DigitsOnlyFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                kept.append(c);
            }
        }
        // null keeps the typed text as it is; otherwise the text without the refused characters.
        return kept.length() == end - start ? null : kept;
    }
}
