/*
 * Top TNC settings screen; its configuration row shows the current modem values and opens
 * TncConfigFragment when clicked.
 */
package app.torsavo;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.woad.R;

public class TncSettingsFragment extends  TorsavoSettingsBase {

    private boolean onTncConfigClick(@NonNull Preference pref) {
        // The result of showFragment is returned as whether the click was handled.
        return this.showFragment(new TncConfigFragment());
    }

    @Override
    protected void updateSummary(Preference p, String key) {
        if (p != null)
            super.updateSummary(p, key);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_settings);
        // Without preferences, the configuration row gets neither a summary nor a click handler.
        if (this.getPrefs() != null) {
            Preference pref = findPreference("torsavo1_tnc_configuration");
            if (pref != null) {
                TncConfigFragment.setConfigSummary(getPrefs(), pref, this.getContext());
                pref.setOnPreferenceClickListener((preference) -> this.onTncConfigClick(preference));
            }
        }
    }

}
