/*
 * Hosts the ICS 309 time-range sub-screen: from, to and for checkboxes with their date, time and
 * interval values, which Ics309PreferenceFragment reads back for its summary. updateSummary
 * refreshes each date, time or interval summary and nudges the paired date or time preference. It
 * also unchecks a restriction checkbox if checking it would make all three restrictions active.
 * onDisplayPreferenceDialog opens the matching picker dialog under the parent fragment.
 */
package com.prisavia.preferences;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.woad.R;

/**
 * Preferences for setting up the ICS 309 time range.
 */
public class Ics309TimeRangeFragment extends SettingsPreferenceFragment {

    @Override
    protected void updateSummary(Preference preference, String key) {
        super.updateSummary(preference, key);
        if (preference != null) {
            if (preference instanceof PreferenceDate) {
                PreferenceDate preferenceDate = (PreferenceDate) preference;
                // The summary is reassigned from getSummary. Disabling and then re-enabling the
                // paired time preference, named by getTimeKey, makes it refresh against the new
                // date.
                preferenceDate.setSummary(preferenceDate.getSummary());

                // Toggle the paired time preference so it is refreshed
                Preference timePreference = findPreference(preferenceDate.getTimeKey());
                if (timePreference != null) {
                    timePreference.setEnabled(false);
                    timePreference.setEnabled(true);
                }
            } else if (preference instanceof PreferenceTime) {
                PreferenceTime preferenceTime = (PreferenceTime) preference;
                preferenceTime.setSummary(preferenceTime.getSummary());

                Preference datePreference = findPreference(preferenceTime.getDateKey());
                // Same toggle in the other direction: a time change refreshes the date preference
                // named by getDateKey.
                if (datePreference != null) {
                    datePreference.setEnabled(false);
                    datePreference.setEnabled(true);
                }
            } else if (preference instanceof PreferenceInterval) {
                PreferenceInterval preferenceInterval = (PreferenceInterval) preference;
                preferenceInterval.setSummary(preferenceInterval.getSummary());
            }

            if (key != null) {
                switch (key) {
                    case "ics_309_restrict_time_from_check":
                    case "ics_309_restrict_time_for_check":
                    case "ics_309_restrict_time_to_check":
                        clearCheckboxWithoutRestrictions(preference);
                        break;
                }
            }
        }
    }

    /**
     * Returns false for the checkbox's own key and when no SharedPreferences are attached, so only
     * another restriction that is stored unchecked counts.
     */
    private static boolean isRestrictionOff(Preference preference, String key) {
        // True when key belongs to another restriction that is not checked
        return (!preference.getKey().equals(key) && preference.getSharedPreferences() != null && !preference.getSharedPreferences().getBoolean(key, false));
    }

    /**
     * Counts how many of the other two restrictions are unchecked. Zero means both are on, so this
     * box is unchecked again and at most two of the three stay active. Example: from and to are on
     * and the user checks for, so count is 0 and for is reset; with only from on, checking to
     * gives count 1 and to stays.
     */
    private static void clearCheckboxWithoutRestrictions(Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            if (checkbox.isChecked()) {
                // If both other restrictions are already on, turn this checkbox off
                int count = 0;
                if (isRestrictionOff(preference, "ics_309_restrict_time_from_check")) {
                    count++;
                }
                if (isRestrictionOff(preference, "ics_309_restrict_time_for_check")) {
                    count++;
                }
                if (isRestrictionOff(preference, "ics_309_restrict_time_to_check")) {
                    count++;
                }
                if (count == 0) {
                    checkbox.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.pref_ics_309_time_range);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Without a parent fragment no dialog is shown. Otherwise date, time and interval
        // preferences get their own pickers, and anything else uses the base dialog.
        Fragment myFragment = getParentFragment();
        if (myFragment != null) {
            PreferenceDialogFragmentCompat f;

            if (preference instanceof PreferenceDate) {
                f = DatePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceTime) {
                f = TimePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceInterval) {
                f = IntervalPickerDialog.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
                f = null;
            }

            if (f != null) {
                // The target fragment lets the dialog resolve its preference by key on this
                // screen.
                f.setTargetFragment(this, 0);
                f.show(myFragment.getChildFragmentManager(), null);
            }
        }
    }
}
