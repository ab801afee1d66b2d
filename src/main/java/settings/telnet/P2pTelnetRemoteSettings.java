package settings.telnet;

import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

public class P2pTelnetRemoteSettings extends SettingsPreferenceFragment {

    /**
     * The summary is rebuilt from the AREDN screen's stored values, and the preference argument is
     * ignored.
     */
    private CharSequence buildAredSummary(Preference p) {
        return P2pTelnetAredNSettings.buildSummary(A());
    }

    private boolean openAredSelect(Preference preference)
    {
        showFragment(new P2pTelnetAredNSettings());
        return true;
    }

    @Override
    public void U0() {

        super.U0();
        // Reloads the address and port, since the AREDN screen can rewrite them through
        // splitAddressAndPort.
        loadPreferenceValue("p2p_telnet_remote_address");
        loadPreferenceValue("p2p_telnet_remote_port");
    }

    @Override
    public void c2(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, 2132017231);
        configurePasswordPreference("p2p_telnet_remote_password");
        configureNamePreference("p2p_telnet_remote_address");
        configurePortPreference("p2p_telnet_remote_port");
        final Preference selectNodes = d("p2p_telnet_aredn_select");
        if (selectNodes != null) {
            selectNodes.C0(this::buildAredSummary);
            selectNodes.y0(this::openAredSelect);
        }
    }

}
