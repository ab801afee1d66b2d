package com.prisavia.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only text that can begin a Maidenhead grid square: field letters A to R, square
 * digits, subsquare letters A to X and extended square digits, in pairs (e.g. "FN31pr").
 */
public class MaidenheadGridFilter implements InputFilter {

    private static boolean fits(int position, char c) {
        char upper = Character.toUpperCase(c);
        switch (position) {
            case 0:
            case 1:
                return upper >= 'A' && upper <= 'R';
            case 4:
            case 5:
                return upper >= 'A' && upper <= 'X';
            case 2:
            case 3:
            case 6:
            case 7:
                return c >= '0' && c <= '9';
            default:
                return false;
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        for (int i = 0; i < result.length(); i++) {
            if (!fits(i, result.charAt(i))) {
                // refuse the edit
                return dest.subSequence(dstart, dend);
            }
        }
        return null;
    }
}
