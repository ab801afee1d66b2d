/*
 * Edit-text preference for hexadecimal values that cleans the field as the user types and stores
 * the result. addHexInputFilter sets a bind listener, so it takes effect only for EditTexts bound
 * after the call. It attaches a TextWatcher: onTextChanged records where the latest edit ended,
 * and afterTextChanged upper-cases a–f, drops anything else and keeps the character count even by
 * adding or removing a single underscore placeholder. persistString then turns every placeholder
 * into a zero before saving.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;

public class EditTextPreferenceHex extends EditTextPreference {
    // 0x5F == '_'
    private static final Character placeholderChar = (char) 0x5F;

    // 0x30 == '0'
    private static final Character zeroChar = (char) 0x30;

    public void addHexInputFilter() {
        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                editText.addTextChangedListener(new TextWatcher() {
                    // Holds a copy of the text whose span marks the range just inserted; only
                    // afterTextChanged reads it, to find the cursor.
                    SpannableStringBuilder cursorSpanTracker = null;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        cursorSpanTracker = new SpannableStringBuilder(s);
                        // The span end equals start + count, the end of the inserted text, e.g.
                        // typing one character at index 2 gives 3; on a pure deletion it equals
                        // start.
                        cursorSpanTracker.setSpan(this, start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        boolean evenCount;
                        char c;
                        // Upper-case the hex letters and drop every other character that is
                        // neither a hex digit nor the placeholder.
                        for (int i = 0; i < s.length(); i++) {
                            c = s.charAt(i);
                            if ((c >= 'a') && (c <= 'f'))
                                s.replace(i, i + 1, Character.toString(Character.toUpperCase(c)));
                            else if (!Character.isDigit(c) &&
                                    ((c < 'A') || (c > 'F')) &&
                                    (c != getPlaceholderChar())) {
                                s.delete(i, i + 1);
                                // Steps back because delete shifts the next character into index
                                // i, which must be checked too.
                                i--;
                            }
                        }
                        // Keep the length even: remove a placeholder if there is one,
                        // otherwise insert one at the cursor.
                        evenCount = s.length() % 2 == 0;
                        // Example: typing 'a' after "AB" gives "ABA" (odd, no placeholder), so '_'
                        // goes in at index 3 and the cursor stays before it; typing 'C' next gives
                        // "ABAC_", whose placeholder is removed, leaving "ABAC".
                        if (!evenCount) {
                            for (int i = 0; i < s.length(); i++) {
                                c = s.charAt(i);
                                if (c == getPlaceholderChar()) {
                                    s.delete(i, i + 1);
                                    // Returns after one removal, since a single character restores
                                    // the even length.
                                    return;
                                }
                            }
                            int cursorEndPosition = cursorSpanTracker.getSpanEnd(this);
                            if (cursorEndPosition != -1) {
                                // Changing s inside afterTextChanged calls the watcher again; with
                                // the length now even, that pass changes nothing more.
                                s.insert(cursorEndPosition, Character.toString(getPlaceholderChar()));
                                editText.setSelection(cursorEndPosition);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected boolean persistString(String value) {
        // Placeholders are stored as zeros, e.g. "AB_3" becomes "AB03".
        super.persistString(value.replace(Character.toString(placeholderChar), Character.toString(zeroChar)));
        // Reports success whatever super.persistString returned.
        return true;
    }

    public EditTextPreferenceHex(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextPreferenceHex(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPreferenceHex(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceHex(@NonNull Context context) {
        super(context);
    }

    static Character getPlaceholderChar() {
        return placeholderChar;
    }
}
