/*
 * Entry screen for TORSAVO settings, loaded from tnc_config. Its addressing row summarises the
 * target station and opens RmsChannelFragment. Its configuration row shows the protocol summary
 * from ProtocolModeFragment and opens that screen.
 */
package app.torsavo;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.service.TorsavoOutgoingSession;
import com.prisavia.woad.R;

public class TorsavoMainSettingsFragment extends  TorsavoSettingsBase {

    /**
     * Created with the fragment and used only to format the addressing summary from the stored
     * preferences.
     */
    private  final TorsavoOutgoingSession addressingHelper = new TorsavoOutgoingSession();

    private CharSequence getAddressingSummary(@NonNull Preference pref) {
        CharSequence result = this.addressingHelper.formatStationSummary(getPrefs(), this.getContext());
        return result;
    }

    private boolean onRmsChannelClick(@NonNull Preference pref) {
        return this.showFragment(new RmsChannelFragment());
    }

    private boolean onProtocolModeClick(@NonNull Preference pref) {
        return this.showFragment(new ProtocolModeFragment());
    }

    @Override
    protected void updateSummary(Preference p, String key) {
        if (p != null)
            super.updateSummary(p, key);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_config);
        if (this.getPrefs() != null) {
            Preference pref = findPreference("torsavo1_addressing");
            if (pref != null) {
                pref.setSummaryProvider((preference) -> this.getAddressingSummary(preference));
                pref.setOnPreferenceClickListener((preference) -> this.onRmsChannelClick(preference));
            }
            // TncSettingsFragment uses the same key with a different summary and target, so the
            // behaviour depends on which screen is loaded.
            pref = findPreference("torsavo1_tnc_configuration");
            if (pref != null) {
                ProtocolModeFragment.setProtocolSummary(this.getPrefs(), pref, this.getContext());
                pref.setOnPreferenceClickListener((preference) -> this.onProtocolModeClick(preference));
            }
        }
    }

}
