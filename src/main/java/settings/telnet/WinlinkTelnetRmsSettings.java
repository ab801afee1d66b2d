package settings.telnet;

import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

public class WinlinkTelnetRmsSettings extends SettingsPreferenceFragment {

    /**
     * The summary comes from the Winlink AREDN screen's stored values, and the preference argument
     * is ignored.
     */
    private CharSequence buildAredSummary(Preference p) {
        return WinlinkTelnetAredNSettings.buildSummary(A());
    }

    private boolean openAredSelect(Preference preference)
    {
        showFragment(new WinlinkTelnetAredNSettings());
        return true;
    }

    @Override
    public void U0() {

        super.U0();
        // Reloads the relay address and port, which the Winlink AREDN screen writes through
        // splitAddressAndPort.
        loadPreferenceValue("winlink_telnet_rms_relay_address");
        loadPreferenceValue("winlink_telnet_rms_relay_port");
    }

    @Override
    public void c2(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, 2132017233);
        configureNamePreference("p2p_telnet_rms_relay_address");
        configurePortPreference("winlink_telnet_rms_relay_port");
        final Preference selectNodes = d("winlink_telnet_aredn_select");
        if (selectNodes != null) {
            selectNodes.C0(this::buildAredSummary);
            selectNodes.y0(this::openAredSelect);
        }
    }

}
