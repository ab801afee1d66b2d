/*
 * Edits one auxiliary callsign entry. onCreatePreferences inflates the layout, restores the entry
 * id and attaches validateAuxiliaryCallsign to the callsign field, so a rejected value is never
 * stored. A value passes when it is a callsign different from the main "callsign" preference, or a
 * tactical or alphanumeric name, and the tactical repository does not report it as a duplicate for
 * this entry's id. onSharedPreferenceChanged copies stored values back into the edit fields, and
 * onSaveInstanceState keeps the id across recreation.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

public class AuxiliaryCallsignFragment  extends SettingsPreferenceFragment {
    /**
     * Id of the entry being edited, handed to the repository's duplicate check; it stays 0 when
     * the no-argument constructor is used and no saved state exists.
     */
    private Long tacticalId = 0L;

    /**
     * Needed so the framework can recreate the fragment; the id is then restored from the saved
     * state in onCreatePreferences.
     */
    @SuppressWarnings("unused")
    public AuxiliaryCallsignFragment() { }

    public AuxiliaryCallsignFragment(Long id) {
        tacticalId = id;
    }


    /***********************************************************************************************
     * Preference value validation
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     */
    private boolean validateAuxiliaryCallsign(Preference preference, Object newValue) {
        boolean isValid = true;
        // First pass - is this valid? First, attempt as a pure callsign.
        boolean possibleNewTactical = false;
        // Trimming means " AB1CD " is compared and checked as "AB1CD", both against the main
        // callsign and for duplicates.
        String inValue = newValue.toString().trim();

        if (CoordinateUtils.isValidCallsign(inValue, true)) {
            // Now, we need to make sure this is not our main callsign currently
            Context context = getContext();

            // Without a context or preferences, the main-callsign comparison is skipped and the
            // value goes straight on to the duplicate check.
            if (context != null) {
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

                if (prefs != null) {
                    String mainCallsign = prefs.getString("callsign", "");

                    if (mainCallsign.trim().equals(inValue)) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.winlink_operating_account_invalid, mainCallsign), true, false);
                        isValid = false;
                    }
                }
            }
        } else if (CoordinateUtils.isValidTacticalName(inValue) || CoordinateUtils.isValidAlphanumeric(inValue)) {
            // Marks the value as a tactical name, so a duplicate gets the tactical-specific
            // warning instead of the account one.
            possibleNewTactical = true;
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.winlink_tactical_invalid), true, false);
            isValid = false;
        }

        // Runs only when the earlier checks passed, so each attempt shows at most one warning.
        if ((isValid) && (MainActivity.getInstance().getTacticalRepository().isDuplicateName(inValue, tacticalId))) {
            // The address is already defined
            if (possibleNewTactical) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.winlink_account_tactical_exists, inValue), true, false);
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.winlink_account_exists, inValue), true, false);
            }

            isValid = false;
        }

        // Returning false from the change listener makes the preference keep its previous value.
        return isValid;
    }


    /***********************************************************************************************
     * Overriding and extended methods
     **********************************************************************************************/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("id", tacticalId);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first: the configure calls and findPreference below look up keys in the
        // hierarchy this inflates.
        initPreferences(savedInstanceState, rootKey, R.xml.settings_tactical_auxiliary);

        configureCallsignPreference("tactical_auxiliary_callsign");
        configurePasswordPreference("tactical_auxiliary_password");

        if (savedInstanceState != null) {
            // A saved id replaces the one given to the constructor.
            tacticalId = savedInstanceState.getLong("id", 0L);
        }

        Preference preference = findPreference("tactical_auxiliary_callsign");

        if (preference != null) {
            preference.setOnPreferenceChangeListener((pref, o) -> validateAuxiliaryCallsign(pref, o));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);

        if (preference instanceof EditTextPreference) {
            final EditTextPreference editTextPreference = (EditTextPreference) preference;
            // Missing or empty values show "-": a missing key returns "-" itself, and a stored ""
            // is empty, so defaultValue stays "-"; a stored "AB1CD" becomes the summary.
            String defaultValue = "-";
            String value;

            if (key.equals("tactical_auxiliary_callsign")) {
                value = sharedPreferences.getString(key, defaultValue);

                if (!value.isEmpty()) {
                    defaultValue = value;
                }

                editTextPreference.setSummary(defaultValue);

                // Also set the value held by the edit text preference
                editTextPreference.setText(sharedPreferences.getString(key, ""));
            } else if (key.equals("tactical_auxiliary_password")) {
                // The password only updates the field text and never the summary, so it is not
                // shown on screen.
                editTextPreference.setText(sharedPreferences.getString(key, ""));
            }

        } else if (preference instanceof CheckBoxPreference) {
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

            checkBoxPreference.setChecked(sharedPreferences.getBoolean(key, false));
        }
    }
}
