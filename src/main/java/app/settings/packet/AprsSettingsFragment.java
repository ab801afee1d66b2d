/*
 * Sets up the APRS settings screen by loading its preference XML, then giving the TNC
 * configuration row and the iGate row a summary and a click handler that opens the matching
 * sub-screen. Each row is wired only when shared preferences are available and the row exists in
 * the XML.
 */
package app.settings.packet;

import android.os.Bundle;

import androidx.preference.Preference;
import com.prisavia.woad.R;

/**
 * APRS settings: the TNC configuration row and the iGate row.
 */
public class AprsSettingsFragment extends PacketBaseFragment {

    /**
     * Opens the TX settings screen.
     */
    private boolean openTncConfig(final Preference preference) {
        return showFragment(new PacketTxFragment());
    }

    /** Opens the APRS iGate screen. */
    private boolean openAprsIgate(final Preference preference) {
        return showFragment(new AprsIgateFragment());
    }

    @Override
    protected void updateSummary(final Preference preference,
                                 final String key) {
        if (null == preference) return;
        super.updateSummary(preference, key);
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        // Must run first, because it loads the XML and sets the shared preferences that
        // findPreference and getPrefs rely on below.
        initPreferences(bundle, rootKey, R.xml.preferences_packet_aprs);

        if (null != getPrefs()) {
            final Preference tnc_configuration = findPreference("tnc_configuration");
            if (null != tnc_configuration) {
                // Reuses the TX screen's summary binding, so this row shows the same TX parameter
                // text as that screen.
                PacketTxFragment.bindTxSummary(
                        getPrefs(), tnc_configuration);
                tnc_configuration.setOnPreferenceClickListener((final Preference pref) -> openTncConfig(pref));
            }
        }
        if (null != getPrefs()) {
            final Preference igate_configuration = findPreference("packet_aprs_igate");
            if (null != igate_configuration) {
                AprsIgateFragment.bindAprsSummary(
                        getPrefs(), igate_configuration, getContext());
                igate_configuration.setOnPreferenceClickListener((final Preference pref) -> openAprsIgate(pref));
            }
        }
    }
}
