/*
 * Dialog preference holding a subdirectory string, which setSubdirectory both keeps in memory and
 * persists.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

public class PreferenceFolderSelectionSubdirectory extends DialogPreference {
    private String subdirectory = null;

    public String getSubdirectory() {
        return subdirectory;
    }

    public void setSubdirectory(String subdirectory) {
        this.subdirectory = subdirectory;
        persistString(subdirectory);
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        // Null when the XML gives no default.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Falls back to "-" when nothing is persisted, and only reads: the fallback is not written
        // back until setSubdirectory is called.
        subdirectory = getPersistedString("-");
    }

    public PreferenceFolderSelectionSubdirectory(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceFolderSelectionSubdirectory(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
