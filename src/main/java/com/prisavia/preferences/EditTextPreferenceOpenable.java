/*
 * Edit-text preference that exposes its dialog to code: openDialog calls onClick, the same path a
 * tap on the preference row takes, so the preference manager shows the usual edit dialog. The
 * constructors only forward to EditTextPreference.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;

public class EditTextPreferenceOpenable extends EditTextPreference {
    // Lets callers open the preference's dialog from code.
    public void openDialog() {
        // Needs the preference attached to a preference manager, since onClick shows the dialog
        // through it.
        onClick();
    }

    public EditTextPreferenceOpenable(@NonNull Context context, @Nullable AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextPreferenceOpenable(@NonNull Context context, @Nullable AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPreferenceOpenable(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceOpenable(@NonNull Context context) {
        super(context);
    }
}
