package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.Locale;

/**
 * Five template slots and five recent slots. Each slot is tied by index 0..4 to a menu id and a
 * preference key, and templateMenuId, recentMenuId, getTemplateKey, getRecentTemplateKey and
 * getTemplateKeyForId must agree on all of them.
 */
public class MessageTemplatePreferences extends SettingsPreferenceFragment
{
    // ------------------------------------------------------------------------
    // MessageTemplatePreferences:
    //
    // The message template preferences fragment
    // ------------------------------------------------------------------------
    public MessageTemplatePreferences()
    {
        super();
    }

    // ------------------------------------------------------------------------
    // templateMenuId:
    //
    // Get the menu id to use for the current index.
    // ------------------------------------------------------------------------
    public static int templateMenuId(int index)
    {
        // Any index outside 0..4 gives 0.
        switch (index) {
            case 0:  return R.id.popup_menu_message_template;
            case 1:  return R.id.popup_menu_message_template_2;
            case 2:  return R.id.popup_menu_message_template_3;
            case 3:  return R.id.popup_menu_message_template_4;
            case 4:  return R.id.popup_menu_message_template_5;
            default: return 0;
        }
    }

    // ------------------------------------------------------------------------
    // recentMenuId:
    //
    // Get the menu id to use for the current index.
    // ------------------------------------------------------------------------
    public static int recentMenuId(int index)
    {
        switch (index) {
            case 0:  return R.id.popup_menu_recent_1;
            case 1:  return R.id.popup_menu_recent_2;
            case 2:  return R.id.popup_menu_recent_3;
            case 3:  return R.id.popup_menu_recent_4;
            case 4:  return R.id.popup_menu_recent_5;
            default: return 0;
        }
    }

    // ------------------------------------------------------------------------
    // getTemplateKey:
    //
    // Get the preference key to use for the current index and name.
    // ------------------------------------------------------------------------
    public static String getTemplateKey(int index)
    {
        // Slot 0 has no suffix. Slots 1..4 are numbered index+1, e.g. index 1 gives
        // "message_template_2" and index 4 gives "message_template_5". Any other index gives null.
        if (index == 0)
            return "message_template";
        else if ((index > 0) && (index < 5))
            return String.format(Locale.US, "%1$s_%2$d", "message_template", index+1);
        else
            return null;
    }

    // ------------------------------------------------------------------------
    // getTemplateKeyForId:
    //
    // Get the preference that corresponds to this menu id.
    // ------------------------------------------------------------------------
    public static String getTemplateKeyForId(int menuId)
    {
        // Each branch must return exactly what getTemplateKey or getRecentTemplateKey builds for
        // the same slot. Template keys start at _2, recent keys at _1.
        if (menuId == R.id.popup_menu_message_template)
            return "message_template";
        else if (menuId == R.id.popup_menu_message_template_2)
            return "message_template_2";
        else if (menuId == R.id.popup_menu_message_template_3)
            return "message_template_3";
        else if (menuId == R.id.popup_menu_message_template_4)
            return "message_template_4";
        else if (menuId == R.id.popup_menu_message_template_5)
            return "message_template_5";
        else if (menuId == R.id.popup_menu_recent_1)
            return "message_template_recent_1";
        else if (menuId == R.id.popup_menu_recent_2)
            return "message_template_recent_2";
        else if (menuId == R.id.popup_menu_recent_3)
            return "message_template_recent_3";
        else if (menuId == R.id.popup_menu_recent_4)
            return "message_template_recent_4";
        else if (menuId == R.id.popup_menu_recent_5)
            return "message_template_recent_5";
        else
            return null;
    }

    // ------------------------------------------------------------------------
    // getRecentTemplateKey:
    //
    // Get the preference key to use for the current index and name.
    // ------------------------------------------------------------------------
    public static String getRecentTemplateKey(int index)
    {
        // Recent keys are numbered from 1 for every slot: index 0 gives
        // "message_template_recent_1" and index 4 gives "message_template_recent_5".
        if ((index >= 0) && (index < 5))
            return String.format(Locale.US, "%1$s_%2$d", "message_template_recent", index+1);
        else
            return null;
    }

    // ------------------------------------------------------------------------
    // joinTemplates:
    //
    // Generate a string that shows which templates are activated.
    // ------------------------------------------------------------------------
    private static String joinTemplates(SharedPreferences prefs, Context context, String separator)
    {
        // Only the five template keys are listed here; the recent keys are not.
        StringBuilder result = new StringBuilder(1);
        for (int count = 0; count < 5; ++count) {
            String name = getTemplateKey(count);
            // An unset key reads as "none" and is skipped, the same as an explicit "none".
            String value = prefs.getString(name, "none");
            if (!value.equals("none")) {
                if (result.length() > 0)
                    result.append(separator);
                result.append(PreferenceTemplate.getDisplayName(value, context));
            }
        }
        // With no template set, the display name for "none" is returned on its own.
        if (result.length() == 0) {
            result.append(PreferenceTemplate.getDisplayName("none", context));
        }
        return result.toString();
    }
    public static String joinTemplatesCommaSeparated(SharedPreferences prefs, Context context)
    {
        return joinTemplates(prefs, context, ", ");
    }
    public static String joinTemplatesLines(SharedPreferences prefs, Context context)
    {
        return joinTemplates(prefs, context, "\n");
    }

    // ------------------------------------------------------------------------
    // isTemplateId:
    //
    // Returns true if any of the message templates match this value.
    // ------------------------------------------------------------------------
    public static boolean isTemplateId(int menuItem)
    {
        // True for both the template ids and the recent ids.
        return (getTemplateKeyForId(menuItem) != null);
    }

    // ------------------------------------------------------------------------
    // updateMenuItems:
    //
    // Called to set the visibility of all the menu items.  And if visible, set
    // the title and tooltip text as well.
    // ------------------------------------------------------------------------
    public static void updateMenuItems(SharedPreferences prefs, Context context, Menu menu,
                                       @Nullable Integer source)
    {
        // Go through all the template menu items:
        boolean found = false;
        // updateMenuItem both removes hidden items and reports what is shown. A header is kept
        // only if at least one of its five items returned true.
        for (int count = 0; count < 5; ++count) {
            int menuId = templateMenuId(count);
            String key = getTemplateKey(count);
            if (updateMenuItem(prefs, context, menu, source, menuId, key))
                found = true;
        }

        // If we found no enabled templates, remove the template header:
        if (!found)
            menu.removeItem(R.id.popup_menu_message_template_header);

        // Then go through all the recent templates and do the same for them:
        found = false;
        for (int count = 0; count < 5; ++count) {
            int menuId = recentMenuId(count);
            String key = getRecentTemplateKey(count);
            if (updateMenuItem(prefs, context, menu, source, menuId, key))
                found = true;
        }

        // If we found no recent templates, remove the recent header:
        if (!found)
            menu.removeItem(R.id.popup_menu_recent_header);

        // Lastly, check the message title:
        updateMenuItem(prefs, context, menu, source, R.id.popup_menu_message_title, null);
    }

    // ------------------------------------------------------------------------
    // updateMenuItem:
    //
    // Called to set the visibility of a single menu item.  And if visible,
    // set the title and tooltip text as well.
    // The key can be null, in which case the title is left as it is.
    // ------------------------------------------------------------------------
    public static boolean updateMenuItem(SharedPreferences prefs, Context context, Menu menu,
                                         @Nullable Integer source, int menuId, @Nullable String key)
    {
        // A menu lacking this id is left as it is, and the item counts as not shown.
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            boolean result = false;
            boolean visible = false;

            // Get the template name corresponding to the menu item:
            String templateName = "none";
            if (key != null)
                templateName = prefs.getString(key, "none");

            // Only shown with no (or a zero) source, and for a key only when a
            // template is set:
            if (((source == null) || (source == 0)) &&
                    ((key == null) || (!templateName.isEmpty() && !templateName.equals("none")))) {
                // Convert the template name for display:
                String menuText = PreferenceTemplate.getDisplayName(templateName, context);
                // A null display name removes the item even when a template is set.
                if (menuText != null) {
                    // Generate a label for this menu item:
                    if (key != null) {
                        item.setTitle(menuText);
                        // setTooltipText exists only from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            item.setTooltipText(menuText);
                    }
                    visible = true;
                    result = true;
                }
            }

            // If the menu item is not to be shown, it goes away:
            if (!visible)
                menu.removeItem(menuId);

            // Tell the caller whether the item is shown:
            return result;
        }

        // If we could not find the menu item, return a default result:
        return false;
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
        if ((preference != null) && (preference instanceof PreferenceTemplate)) {
            PreferenceTemplate pref = (PreferenceTemplate)preference;
            pref.setSummary(pref.getSummary());
        }
    }

    // ------------------------------------------------------------------------
    // onSharedPreferenceChanged:
    //
    // This is where we respond to changes in the shared preferences.
    // ------------------------------------------------------------------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // An EditText preference without a summary provider gets its stored text:
        Preference preference = findPreference(key);
        // updateSummary runs first. Then an EditTextPreference without a summary provider gets the stored
        // text, or "-" when the key is unset. The base onSharedPreferenceChanged is not called
        // here.
        updateSummary(preference, key);
        if ((preference instanceof EditTextPreference) && (preference.getSummaryProvider() == null)) {
            EditTextPreference pref = (EditTextPreference)preference;
            pref.setSummary(sharedPreferences.getString(key, "-"));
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
        // Create the preferences screen:
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_message_template);
        // Registration comes after initPreferences, which has to leave getPrefs() non-null.
        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    // ------------------------------------------------------------------------
    // onDisplayPreferenceDialog:
    //
    // This overrides the normal displaying of preferences with a dialog
    // ------------------------------------------------------------------------
    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference)
    {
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
