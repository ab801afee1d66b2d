/*
 * Subclasses the AndroidX edit-text preference so code outside the class can trigger its protected
 * click handling through a public method; all four constructors forward unchanged to the matching
 * base constructors, so inflation from layout XML works as in the base class.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class WoADEditTextPreference extends EditTextPreference {

    /**
     * The four-argument form lets a caller give both a theme style attribute and a fallback style
     * resource.
     */
    public WoADEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WoADEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WoADEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WoADEditTextPreference(Context context) {
        super(context);
    }

    // Runs the base preference's click handling, which opens its dialog.
    public void refreshSummary() {
        onClick();
    }
}
