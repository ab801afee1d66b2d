package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

/**
 * Appearance screen for theme, font scale and menu-text options. It takes
 * getDefaultSharedPreferences directly instead of calling initPreferences, so it registers itself
 * as the change listener by hand in c2.
 */
public class AppearancePreferences extends SettingsPreferenceFragment
{
    // ------------------------------------------------------------------------
    // AppearancePreferences:
    //
    // The appearance preferences fragment
    // ------------------------------------------------------------------------
    public AppearancePreferences()
    {
        super();
    }

    // ------------------------------------------------------------------------
    // buildSummary:
    //
    // Display a summary of all the appearance settings.
    // ------------------------------------------------------------------------
    public static String buildSummary(@Nullable Context context)
    {
        // Three parts in fixed order: theme, font size, then the menu-text flag. With a null
        // context the builder is returned untouched.
        StringBuilder result = new StringBuilder(2);
        if (context != null) {
            // Append the preference summary for each preference:
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // App theme:
            String value = prefs.getString("app_theme", context.getString(R.string.app_theme_default_value));
            // The stored value is compared with the same resource used as the getString fallback,
            // so an unset theme also takes this branch and gets the version-dependent label
            // instead of the array lookup.
            if (value.equals(context.getString(R.string.app_theme_default_value))) {
                // For the default theme, the label depends on the Android version:
                if (Build.VERSION.SDK_INT <= 28)
                    value = context.getString(R.string.app_theme_battery_saver);
                else
                    value = context.getString(R.string.app_theme_system_default);
            }
            else {
                // Use the string arrays to determine the text for the current value:
                value = CoordinateUtils.translateOption(context, R.array.app_theme_entries, R.array.app_theme_values, value);
            }
            // The label and value are joined as "label: value", one setting per line.
            result.append(context.getString(R.string.app_theme_title)).append(": ").append(value).append("\n");
            // Font size:
            int percent = 100;
            // A saved factor only counts while the default flag is false. While the flag is true
            // or unset the summary shows 100, even when a factor is stored.
            if (!prefs.getBoolean("font_scale_factor_default", true)) {
                percent = prefs.getInt("font_scale_factor", 100);
            }
            // percent goes in as a format argument, e.g. 150 when the slider was set to 150 and
            // the default flag is off.
            result.append(context.getString(R.string.font_scale_factor_summary, percent)).append("\n");
            // Always show menu item text:
            if (prefs.getBoolean("app_always_display_menu_item_text", false))
                result.append("\u2713 ");
            else
                result.append("\u2717 ");
            // The last line has no trailing newline.
            result.append(context.getString(R.string.app_always_display_menu_item_text_title));
        }
        return result.toString();
    }

    // ------------------------------------------------------------------------
    // applyThemeColor:
    //
    // Tint the preference icons with the theme's primary text color.
    // ------------------------------------------------------------------------
    private void applyThemeColor()
    {
        tintPreferenceIcons(getPreferenceScreen(), MainActivity.resolveThemeColor(getContext(), android.R.attr.textColorPrimary, -1));
    }

    // ------------------------------------------------------------------------
    // Y0:
    //
    // Nothing extra to do; defer to the base class.
    // ------------------------------------------------------------------------
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle)
    {
        super.onViewCreated(view, bundle);
    }

    // ------------------------------------------------------------------------
    // P0:
    //
    // Nothing extra to do; defer to the base class.
    // ------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
    }

    // ------------------------------------------------------------------------
    // G0:
    //
    // Nothing extra to do; defer to the base class.
    // ------------------------------------------------------------------------
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    // ------------------------------------------------------------------------
    // U0:
    //
    // Nothing extra to do; defer to the base class.
    // ------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    // ------------------------------------------------------------------------
    // onThemeChanged:
    //
    // When the theme changes, make sure we set the night mode as well.
    // ------------------------------------------------------------------------
    private boolean onThemeChanged(@NonNull Preference preference, @NonNull Object newValue)
    {
        // The new value is passed on directly rather than read back from the preferences.
        // Returning true accepts the change.
        MainActivity.applyNightMode(getContext(), newValue.toString());
        return true;
    }

    // ------------------------------------------------------------------------
    // onMenuTextChanged:
    //
    // When the menu option changes, make sure it's reflected in the MainActivity
    // right away.
    // ------------------------------------------------------------------------
    private boolean onMenuTextChanged(@NonNull Preference preference, @NonNull Object newValue)
    {
        // With no MainActivity instance the menu is left alone, and the change is still accepted.
        MainActivity mainAct = MainActivity.getInstance();
        if (mainAct != null) {
            // Configure the menu per the new setting:
            Menu optionsMenu = mainAct.getOptionsMenu();
            // The policy is applied to the current options menu before mainAct.K() runs.
            MainActivity.applyShowAsActionPolicy(optionsMenu, getContext());
            // Have the activity rebuild its menu:
            mainAct.supportInvalidateOptionsMenu();
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // updateSummary:
    //
    // When a preference is changed, update the summary to show the new value.
    // ------------------------------------------------------------------------
    @Override
    protected void updateSummary(@Nullable final Preference preference, @Nullable final String key)
    {
        // Always defer to the base class to do the normal work:
        super.updateSummary(preference, key);
    }

    // ------------------------------------------------------------------------
    // onSharedPreferenceChanged:
    //
    // This is where we respond to changes in the shared preferences.  A change
    // of the font scaling recreates the MainActivity.
    // ------------------------------------------------------------------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Either key recreates MainActivity, so both toggling the default flag and moving the
        // slider take effect.
        if (key.equals("font_scale_factor") || key.equals("font_scale_factor_default")) {
            MainActivity mainActivity = MainActivity.getInstance();
            mainActivity.recreate();
        }
    }

    // ------------------------------------------------------------------------
    // onCreatePreferences:
    //
    // Initialize the list of preferences, making sure we are setup to handle
    // any changes to the preference values.
    // ------------------------------------------------------------------------
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
    {
        // Without a context the prefs are set to null and no listener is registered, so
        // onSharedPreferenceChanged is never called for this fragment.
        Context context = getContext();
        if (context != null) {
            setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        }
        else
            setPrefs(null);

        // Store the resource id of this preference screen:
        if (getArguments() != null)
            setPreferencesFromResource(R.xml.pref_appearance, getArguments().getString("rootKey"));
        else
            setPreferencesFromResource(R.xml.pref_appearance, rootKey);

        // Before API 21 the preference icons are tinted by hand:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Run it later on the main thread:
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted rather than called, so the tinting runs after c2 has returned.
            handler.post(this::applyThemeColor);
        }

        // Special handling for app theme:
        Preference preference = findPreference("app_theme");
        if (preference != null) {
            if (preference instanceof ListPreference) {
                ListPreference pref = (ListPreference)preference;
                // Relabel the last entry depending on the Android version:
                CharSequence[] original = pref.getEntries();
                // This uses the same API 28 split as buildSummary, so the list entry and the
                // summary show the same label. Keep the two in step.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                    original[original.length-1] = getString(R.string.app_theme_battery_saver);
                else
                    original[original.length-1] = getString(R.string.app_theme_system_default);
                pref.setEntries(original);
                // Show the entry for the current value as the summary:
                String entry = pref.getValue();
                if (entry != null) {
                    // The bounds check guards against a value that has no matching entry.
                    int index = pref.findIndexOfValue(entry);
                    // If index is valid, set the matching entry:
                    if ((index>=0) && (index<pref.getEntries().length))
                        pref.setSummary(pref.getEntries()[index]);
                }
            }
            // The theme listener is attached even when the preference is not a ListPreference.
            preference.setOnPreferenceChangeListener(this::onThemeChanged);
        }

        // Special handling for always displaying menu item text:
        preference = findPreference("app_always_display_menu_item_text");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this::onMenuTextChanged);
        }

        // Special handling for font scaling:
        preference = findPreference("font_scale_factor");
        if (preference instanceof SeekBarPreference) {
            SeekBarPreference pref = (SeekBarPreference)preference;
            // The slider runs from 50 to 200 percent around the default of 100 used in
            // buildSummary.
            pref.setMin(50);
            pref.setMax(200);
        }
    }

    // ------------------------------------------------------------------------
    // onDisplayPreferenceDialog:
    //
    // This overrides the normal displaying of preferences with a dialog
    // ------------------------------------------------------------------------
    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference)
    {
        // Only PreferenceTemplate gets a dialog here. For anything else super.e runs and f stays
        // null.
        TemplatePreferenceDialog f = null;
        FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
        // Try if the preference is one of our custom Preferences:
        if (preference instanceof PreferenceTemplate) {
            f = TemplatePreferenceDialog.newInstance(preference.getKey());
        }
        else
            // Could not be handled here; pass up the chain:
            super.onDisplayPreferenceDialog(preference);

        // If we created a dialog, display it:
        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(fragmentManager, null);
        }
    }
}
