/*
 * Dialog that lets the user pick a template through a TemplatePicker and stores the choice in a
 * PreferenceTemplate, with static helpers that decide where templates come from.
 * resolveTemplateVersion reads one version string from the template content provider and one from
 * a bundled asset, keeps the higher one, and saves whether the provider should be checked first.
 * When the view is created, the picker starts from the preference's current value. The choice is
 * written back on OK or on a long press of the selected item.
 */
package com.prisavia.preferences;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.common.TemplatePicker;
import com.prisavia.woad.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/*
Templates Dialog

Also determines whether the template provider or the bundled standard forms are the most current.
 */
public class TemplatePreferenceDialog extends PreferenceDialogFragmentCompat
         implements View.OnClickListener, View.OnLongClickListener {

    /**
     * One picker per dialog instance; it holds the selection from view creation through clicks to
     * closing.
     */
    private final TemplatePicker templateHelper = new TemplatePicker();
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    static public String resolveTemplateVersion(Context applicationContext, SharedPreferences prefs) {
        // Returned unchanged when the context is null or neither source reports a version.
        String version = "-";
        if (applicationContext != null) {
            String templateVersion = queryTemplateVersion(applicationContext);
            String standardFormsVersion = readStandardFormsVersion(applicationContext);
            // We'll use the version that is most current
            boolean providerPreferred = true;
            if ((templateVersion != null) && (standardFormsVersion != null)) {
                // Both possible
                String[] templateChunks = DOT_PATTERN.split(templateVersion);
                String[] standardFormsChunks = DOT_PATTERN.split(standardFormsVersion);
                // Chunks are compared as integers from the left and the first difference decides.
                // For example, provider 1.2.3 against bundled 1.3 ties on 1, then 3 beats 2, so
                // the bundled forms win. Chunks past the shorter length are ignored, so 1.2
                // against 1.2.5 is a tie that the provider keeps.
                int maxLength = Math.min(templateChunks.length, standardFormsChunks.length);
                for (int counter = 0; counter < maxLength; ++counter) {
                    try {
                        int templateChunk = Integer.parseInt(templateChunks[counter]);
                        int standardFormsChunk = Integer.parseInt(standardFormsChunks[counter]);
                        if (standardFormsChunk > templateChunk) {
                            // Standard forms wins
                            providerPreferred = false;
                            break;
                        } else if (standardFormsChunk < templateChunk) {
                            // Template wins
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                        // A chunk that is not a number ends the comparison and keeps whatever the
                        // earlier chunks decided, which is the provider when none of them
                        // differed.
                        break;
                    }
                }
                if (! providerPreferred) {
                    version = standardFormsVersion;
                } else {
                    version = templateVersion;
                }
            } else if (standardFormsVersion != null) {
                // Only Standard Forms available
                providerPreferred = false;
                version = standardFormsVersion;
            } else if (templateVersion != null) {
                // Only Template available
                version = templateVersion;
            }
            // Has our setting become out-of-date?
            if (providerPreferred != TemplatePicker.isCheckProviderFirst(applicationContext)) {
                // Only written when the computed choice differs from the stored one, so an
                // unchanged setting causes no write.
                TemplatePicker.saveProviderFirst(prefs, providerPreferred);
            }
        }
        return version;
    }

    static public String readStandardFormsVersion(Context applicationContext) {
        String version = null;
        if (applicationContext != null) {
            AssetManager assetManager = applicationContext.getAssets();
            if (assetManager != null) {
                try (InputStream inputStream = assetManager.open(new File("Standard Templates", "Standard_Forms_Version.dat").getPath())) {
                    int available = inputStream.available();
                    // Only a file reported as shorter than 20 bytes is read, in one read call and
                    // with the platform default charset. A larger, empty or unreadable file leaves
                    // the version null.
                    if (available < 20) {
                        byte[] buffer = new byte[available];
                        int bytesRead = inputStream.read(buffer, 0, available);
                        if (bytesRead > 0) {
                            version = new String(buffer);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return version;
    }

    static public String queryTemplateVersion(Context applicationContext) {
        String version = null;
        if (applicationContext != null) {
            // Runtime failures from the provider, such as a permission denial, are swallowed, so
            // the caller just sees null.
            try {
                ContentResolver resolver = applicationContext.getContentResolver();
                if (resolver != null) {
                    // The selection argument names what is asked of the provider; the first column
                    // of the first row is taken as the version.
                    try (Cursor cursor = resolver.query(Uri.parse("content://com.prisavia.woad.woadtemplates/"), null, "version", null, null)) {
                        if ((cursor != null) && cursor.moveToFirst()) {
                            // The version string, if any, otherwise null
                            version = cursor.getString(0);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        return version;
    }

    public static TemplatePreferenceDialog newInstance(String key) {
        TemplatePreferenceDialog fragment = new TemplatePreferenceDialog();
        // A null key leaves the fragment without arguments.
        if (key != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        DialogPreference preference =  getPreference();
        View view = super.onCreateDialogView(context);
        // This dialog acts as the picker's host and as both its click and long-click listener, so
        // item taps come back to onClick and onLongClick.
        templateHelper.setup(this, this,this);
        PreferenceTemplate preferenceTemplate = (PreferenceTemplate) preference;
        // The picker starts on the preference's saved path and its stored flag, before the view is
        // bound.
        templateHelper.setSelection(preferenceTemplate.getValue(), preferenceTemplate.isStored());
        if (view != null) {
            templateHelper.bindView(view);
        }
        templateHelper.captureColors();
        return view;
    }

    /*
    Set the value in the Preference; returns false if the preference is not a template preference
     */
    private boolean applyTemplate() {
        DialogPreference dialogPreference =  getPreference();
        if (dialogPreference instanceof PreferenceTemplate) {
            PreferenceTemplate preferenceTemplate = (PreferenceTemplate) dialogPreference;
            // The chosen path and the file-selection flag go into the preference together.
            preferenceTemplate.setValue(templateHelper.getSelectedPath(), templateHelper.isUseFileSelection());
            return true;
        }
        return false;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            applyTemplate();
            // The selection may affect the menu, so make certain that the menu gets updated.
            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View view) {
        templateHelper.onItemClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on the item that is already selected works as a shortcut for OK. The choice
        // is stored here because dismissing counts as a negative close, so onDialogClosed neither
        // stores it nor rebuilds the options menu.
        if (templateHelper.isSelectedItem(view)) {
            if (applyTemplate()) {
                dismiss();
            }
        }
        // The long press is reported as consumed even on an unselected item, so it never also
        // fires a normal click.
        return true;
    }

}
