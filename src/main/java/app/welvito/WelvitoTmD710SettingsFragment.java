/*
 * Settings screen built from welvito_d710_prefs2, the same XML resource that the driver reports
 * through getDetailsResId. On each preference change it passes the changed row to the base class's
 * updateSummary and copies the stored text back into text fields.
 */
package app.welvito;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class WelvitoTmD710SettingsFragment extends SettingsPreferenceFragment {
    /**
     * Empty, so updateSummary adds nothing beyond the base class behaviour.
     */
    private void refreshSummary() {}

    @Override
    protected void updateSummary(Preference preference, String key) {
        // Keys that are not on this screen give a null preference and are skipped.
        if (preference != null) {
            super.updateSummary(preference, key);

            if (key != null) {
                refreshSummary();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.welvito_d710_prefs2);
    }

    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        updateSummary(preference, key);

        // A key missing from the stored preferences sets the field to an empty string.
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            editTextPreference.setText(sharedPreferences.getString(key, ""));
        }
    }
}
