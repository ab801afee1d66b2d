/*
 * Dialog preference selecting a message template, persisted as a name with a three character
 * prefix, S__ when the stored flag is set and O__ when it is not. applyValue reads a persisted
 * string back into the name, summary and stored flag, while setValue does the reverse and
 * persists. Names without the stored flag are summarized as a file name taken from a Uri. The
 * static helpers let other code build or display such prefixed values.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;

import com.prisavia.woad.MessageTemplate;
import com.prisavia.woad.R;

import java.io.File;

public class PreferenceTemplate extends DialogPreference {
    private String templateName = null;
    private String summary = null;
    private boolean stored = true;

    // Strip the three character storage prefix if present; other values pass through untouched.
    private static String stripPrefix(String value) {
        return MessageTemplate.isTemplateRef(value) ? value.substring(3) : value;
    }

    // Adds the storage prefix (S__ or O__); a stored "none" is kept without a prefix.
    public static String withStoragePrefix(String templateName, boolean stored) {
        // Examples: ("x", true) gives "S__x", ("none", false) gives "O__none", and ("none", true)
        // stays "none".
        if (!stored || !templateName.equals("none")) {
            if (stored)
                return "S__" + templateName;
            else
                return "O__" + templateName;
        } else
            return templateName;
    }

    public PreferenceTemplate(@NonNull Context context) {
        super(context, null);
    }

    public PreferenceTemplate(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values that are not template references display as the templateNone string, or as null when
     * no context is given.
     */
    public static String getDisplayName(String value, Context context) {
        if (MessageTemplate.isTemplateRef(value)) {
            // Example, for a value accepted as a template reference: "S__dir%2Fmsg.txt" strips to
            // "dir%2Fmsg.txt", decodes to "dir/msg.txt" and ends as "msg".
            String filename = Uri.decode(stripPrefix(value));
            filename = (new File(filename)).getName();
            int index = filename.lastIndexOf(".txt");
            if (index != -1)
                filename = filename.substring(0, index);
            return filename;
        } if (context != null)
            return context.getString(R.string.templateNone);
        else
            return null;
    }

    private String getFileDisplayName(String value) {
        Uri dir = Uri.parse(value);
        String filename = dir.getLastPathSegment();
        // Only a .txt name is shortened and prefixed with the templateNameO string and a
        // separator; any other segment is returned unchanged.
        if (filename.endsWith(".txt")) {
            filename = filename.substring(0, filename.length() - 4);
            filename = this.getContext().getString(R.string.templateNameO) + File.separator + filename;
        }
        return filename;
    }

    // Sets the in-memory name, summary and storage flag from a persisted value.
    private void applyValue(String rawValue) {
        stored = true;
        // An empty value leaves the name and summary as they were, which is null on the first
        // attach, with stored reset to true.
        if (!rawValue.isEmpty()) {
            if (MessageTemplate.isStandardRef(rawValue)) {
                templateName = stripPrefix(rawValue);
                summary = templateName;
            } else if (MessageTemplate.isOpaqueRef(rawValue)) {
                stored = false;
                templateName = stripPrefix(rawValue);
                summary = getFileDisplayName(templateName);
            } else {
                // Any other non-empty value falls back to the localized templateNone text as both
                // name and summary.
                templateName = getContext().getString(R.string.templateNone);
                summary = templateName;
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        String v = a.getString(index);

        return v;
    }

    String getValue() {
        return templateName;
    }

    boolean isStored() {
        return stored;
    }

    void setValue(String templateName, boolean stored) {
        this.stored = stored;
        this.templateName = templateName;
        // Follows the same rule as withStoragePrefix: a stored "none" shows the localized text and
        // is persisted without a prefix.
        if (stored && templateName.equals("none"))
            summary = getContext().getString(R.string.templateNone);
        else if (this.stored)
            summary = templateName;
        else
            summary = getFileDisplayName(templateName);
        String prefixedName = withStoragePrefix(templateName, stored);
        persistString(prefixedName);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String v = getPersistedString("S");
        applyValue(v);
    }
}
