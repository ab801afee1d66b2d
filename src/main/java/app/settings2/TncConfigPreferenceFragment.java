/*
 * Builds a TNC configuration screen whose one linked entry opens the packet transmit settings,
 * with that entry's summary bound by the transmit settings class.
 */
package app.settings2;

import app.settings.packet.PacketTxFragment;

import android.os.Bundle;

import androidx.preference.Preference;
import com.prisavia.woad.R;

public class TncConfigPreferenceFragment extends TncPreferenceFragment {

    /**
     * Each click pushes a new transmit fragment through the base class's showFragment.
     */
    private boolean openTncConfiguration(Preference preference) {
        PacketTxFragment frag = new PacketTxFragment();
        return showFragment(frag);
    }

    @Override
    protected void updateSummary(Preference pref, String key) {
        if (pref != null) {
            super.updateSummary(pref, key);
        }
    }

    /*
     * Main preference init
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /*
         * Preference initialization
         */
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_tnc_config);

        if (getPrefs() != null) {

            /*
             * Preferences that require a click action
             */
            Preference pref = findPreference("tnc_configuration");
            if (pref != null) {
                // Bound before the click listener, using the preferences that initPreferences
                // stored.
                PacketTxFragment.bindTxSummary(getPrefs(), pref);
                pref.setOnPreferenceClickListener(this::openTncConfiguration);
            }
        }

    }
}
