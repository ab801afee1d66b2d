/*
 * Manages up to five message template slots stored under message_template_server and the numbered
 * keys _2 to _5, reading the string "none" as an empty slot. Its static helpers let other screens
 * summarize the slots as display names or list the distinct stored names. The fragment itself
 * loads the template screen, opens TemplatePreferenceDialog for template entries and refreshes
 * summaries as values change.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public class IxvaTroFragment extends SettingsPreferenceFragment {
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

        private static String templateKey(int i) {
            // Slot 0 uses the bare key and slots 1 to 4 append the one-based number, so slot 1
            // maps to message_template_server_2 and slot 4 to message_template_server_5; any other
            // index yields null.
            if (i == 0) {
                return("message_template_server");
            } else if (i > 0 && i < 5) {
                return(String.format(Locale.US, "%1$s_%2$d",
                        "message_template_server", i + 1));
            } else {
                return(null);
            }
        }

        private static String joinTemplateNames(SharedPreferences prefs, Context c, String separator) {
            int i;
            String name;
            StringBuilder builder;
            builder = new StringBuilder(1);
            for (i = 0; i < 5; i++) {
                name = prefs.getString(templateKey(i), "none");
                // Unset slots also read as "none" and are skipped; a name stored in two slots
                // appears twice here, unlike in getTemplateNames.
                if (! name.equals("none")) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    builder.append(PreferenceTemplate.getDisplayName(name, c));
                }
            }
            // With all five slots empty the result is the display name of "none" rather than an
            // empty string.
            if (builder.length() == 0) {
                builder.append(
                        PreferenceTemplate.getDisplayName(
                                "none", c));
            }
            return(builder.toString());
        }

        public static String getTemplateSummary(SharedPreferences prefs, Context c) {
            return(joinTemplateNames(prefs, c, "\n"));
        }

        /**
         * Returns the raw stored names, not display names, each once in the order first found; the
         * list is empty when every slot holds "none".
         */
        public static List getTemplateNames(SharedPreferences prefs) {
            List l;
            int i;
            String name;
            l = new ArrayList<String>(1);
            for (i = 0; i < 5; i++) {
                name = prefs.getString(templateKey(i), "none");
                if (! name.equals("none")) {
                    if (! l.contains(name)) {
                        l.add(name);
                    }
                }
            }
            return(l);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Activity overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected void updateSummary(Preference pref, String key) {
            super.updateSummary(pref, key);
            // Template entries get the result of their own getSummary stored back as the summary
            // after the base update has run.
            if (pref != null && pref instanceof PreferenceTemplate) {
                PreferenceTemplate p;
                p = (PreferenceTemplate)pref;
                p.setSummary(p.getSummary());
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences.
            initPreferences(savedInstanceState, rootKey, R.xml.preferences_template_server);

            // Registered after initPreferences, so onSharedPreferenceChanged can find the loaded
            // preferences by key.
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference pref) {
            TemplatePreferenceDialog d;
            // Template entries get a TemplatePreferenceDialog keyed by the preference key and
            // shown in the parent fragment's child manager; without a parent fragment no dialog
            // appears. Other types use the base dialog.
            if (pref instanceof PreferenceTemplate) {
                d = TemplatePreferenceDialog.newInstance(pref.getKey());
                // Show the dialog through the fragment manager.
                if (getParentFragment() != null) {
                    d.setTargetFragment(this, 0);
                    d.show(getParentFragment().getChildFragmentManager(), null);
                }
            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // SharedPreferenceChangeListener overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Preference pref;

            pref = findPreference(key);

            updateSummary(pref, key);
            // Edit-text entries without a summary provider show the stored text, or "-" when the
            // key has no value.
            if (pref instanceof EditTextPreference) {
                // Don't change an override, if there is one.
                if (pref.getSummaryProvider() == null) {
                    ((EditTextPreference)pref).setSummary(prefs.getString(key, "-"));
                }
            }
        }
    }
