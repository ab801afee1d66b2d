/*
 * Settings screen for the remote peer's telnet address, port and password. It includes a link that
 * opens the node selection screen and shows that screen's master and filter summary.
 */
package settings.telnet;

import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class P2pTelnetRemoteSettings extends SettingsPreferenceFragment {

    private CharSequence buildAredSummary(Preference p) {
        return P2pTelnetAredNSettings.buildSummary(getContext());
    }

    private boolean openAredSelect(Preference preference)
    {
        showFragment(new P2pTelnetAredNSettings());
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // The node screen opened from here writes these two keys when a node is chosen, so they
        // are reloaded on return to show the new values.
        loadPreferenceValue("p2p_telnet_remote_address");
        loadPreferenceValue("p2p_telnet_remote_port");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_p2p_telnet_remote);
        configurePasswordPreference("p2p_telnet_remote_password");
        configureNamePreference("p2p_telnet_remote_address");
        configurePortPreference("p2p_telnet_remote_port");
        final Preference selectNodes = findPreference("p2p_telnet_aredn_select");
        if (selectNodes != null) {
            // The summary is rebuilt from preferences each time it is requested, so it reflects
            // filter changes made on the node screen.
            selectNodes.setSummaryProvider(this::buildAredSummary);
            selectNodes.setOnPreferenceClickListener(this::openAredSelect);
        }
    }

}
