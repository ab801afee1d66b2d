/*
 * Builds the message template settings screen: summary providers and click handlers for three
 * entries that open sub-screens (templates folder, default templates, form data), and validators
 * for the sequence number and its length. Each sub-screen replaces this fragment in its container
 * with a back-stack entry, and onResume recomputes the templates folder summary on return. The
 * fragment registers itself as a shared preference listener, and each change refreshes the
 * matching summary, using the stored text for edit-text entries that have no summary provider.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public class TemplateSettingsFragment extends SettingsPreferenceFragment {
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

        private CharSequence templatesFolderSummary(Preference p) {
            TemplatesFolderFragment f;

            // A fresh, unattached TemplatesFolderFragment is created only to compute the storage
            // summary for this context; formDataSummary uses FormDataFragment the same way.
            f = new TemplatesFolderFragment();
            return(f.getStorageSummary(getContext()));
        }

        private boolean onTemplatesFolderClick(Preference p) {
            TemplatesFolderFragment f;

            f = new TemplatesFolderFragment();
            // The sub-screen takes this fragment's place in its container, and the back-stack
            // entry lets Back return here, where onResume refreshes the folder summary.
            requireActivity().getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).
                    replace(getId(), f).
                    addToBackStack(null).
                    commit();

            // Return true to indicate that we have handled the click.
            return(true);
        }

        private CharSequence defaultsSummary(Preference p) {
            return(MessageTemplatePreferences.joinTemplatesLines(getPrefs(), getContext()));
        }

        private boolean onDefaultsClick(Preference p) {
            MessageTemplatePreferences f;

            f = new MessageTemplatePreferences();
            requireActivity().getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).
                    replace(getId(), f).
                    addToBackStack(null).
                    commit();

            // Return true to indicate that we have handled the click.
            return(true);
        }

        private CharSequence formDataSummary(Preference p) {
            FormDataFragment f;

            f = new FormDataFragment();
            return(f.getStorageSummary(getContext()));
        }

        private boolean onFormDataClick(Preference p) {
            FormDataFragment f;

            f = new FormDataFragment();
            requireActivity().getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).
                    replace(getId(), f).
                    addToBackStack(null).
                    commit();

            // Return true to indicate that we have handled the click.
            return(true);
        }

        /**
         * Change listener for sequence_number; returning false makes the preference discard the
         * new value.
         */
        private boolean validateSequenceNumber(Preference p, Object n) {
            Integer min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
            String num = n.toString().trim();
            int i;
            // Empty text is accepted. Otherwise the text must read exactly as Integer.toString
            // writes the number: "42" and "-7" pass, "+42" and "007" parse but fail the round
            // trip, and values outside int range fail to parse.
            if (! num.isEmpty()) {
                try {
                    i = Integer.parseInt(num);
                    if (! Integer.toString(i).equals(num)) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                                getString(R.string.use_the_syntax_integer_for_this_preference,
                                        min, max), true, false);
                        return(false);
                    }
                } catch (NumberFormatException ex) {
                    // The message quotes the full int range, since min and max are the int limits.
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                            getString(R.string.enter_an_integer_in_the_range,
                                    min, max), true, false);
                    return(false);
                }
            }
            return(true);
        }

        private boolean validateSequenceLength(Preference p, Object n) {
            String num = n.toString().trim();
            int i;
            // Empty text becomes 0 and malformed or non-canonical text becomes -1, so both fall
            // outside the accepted range 1 to 10: "3" passes, while "03" and "11" are rejected.
            if (num.isEmpty()) {
                i = 0;
            } else {
                try {
                    i = Integer.parseInt(num);
                    if (! Integer.toString(i).equals(num)) {
                        i = -1;
                    }
                } catch (NumberFormatException ex) {
                    i = -1;
                }
            }
            if (i >= 1 && i <= 10) {
                return(true);
            }
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    getString(R.string.use_the_syntax_integer_for_this_preference,
                            1, 10), true, false);
            return(false);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Preference activity overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onResume() {
            super.onResume();

            // Refresh the templates folder preference.
            refreshPreferenceByKey("templates_folder");
        }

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
            initPreferences(savedInstanceState, rootKey, R.xml.preferences_template_settings);

            // Set up the integer settings.
            configureIntegerPreference("sequence_number", 10, 0L, 0L);
            configureIntegerPreference("sequence_number_length", 2, 0L, 0L);

            // Listen for changes to the preferences.
            getPrefs().registerOnSharedPreferenceChangeListener(this);

            // The Templates Folder preference.
            Preference p = findPreference("templates_folder");
            // Each entry is wired only if the loaded screen contains its key; a missing one is
            // skipped.
            if (p != null) {
                p.setSummaryProvider((pref) -> { return(templatesFolderSummary(pref)); });
                p.setOnPreferenceClickListener((pref) -> { return(onTemplatesFolderClick(pref)); });
            }

            // The Defaults Settings preference.
            p = findPreference("message_template_defaults_screen");
            if (p != null) {
                p.setSummaryProvider((pref) -> { return(defaultsSummary(pref)); });
                p.setOnPreferenceClickListener((pref) -> { return(onDefaultsClick(pref)); });
            }

            // The Form Data preference.
            p = findPreference("message_template_form_data");
            if (p != null) {
                p.setSummaryProvider((pref) -> { return(formDataSummary(pref)); });
                p.setOnPreferenceClickListener((pref) -> { return(onFormDataClick(pref)); });
            }

            // Validation for the Sequence Number and Sequence Number Length
            // preferences.
            p = findPreference("sequence_number");
            if (p != null) {
                // The validators run before a new value is stored, so a rejected entry never
                // reaches onSharedPreferenceChanged.
                p.setOnPreferenceChangeListener((pref, n) -> { return(validateSequenceNumber(pref, n)); });
            }
            p = findPreference("sequence_number_length");
            if (p != null) {
                p.setOnPreferenceChangeListener((pref, n) -> { return(validateSequenceLength(pref, n)); });
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference pref) {
            super.onDisplayPreferenceDialog(pref);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // SharedPreferenceChangeListener overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Preference pref;

            pref = findPreference(key);

            updateSummary(pref, key);
            // Edit-text entries whose summary comes from no provider show the stored text, or "-"
            // when the key has no value.
            if (pref instanceof EditTextPreference) {
                // Don't change an override, if there is one.
                if (pref.getSummaryProvider() == null) {
                    ((EditTextPreference)pref).setSummary(prefs.getString(key, "-"));
                }
            }

            // A templates_folder change also recomputes that entry's summary at once, beyond the
            // generic summary update above.
            if (key.equals("templates_folder")) {
                refreshPreferenceByKey("templates_folder");
            }
        }
    }
