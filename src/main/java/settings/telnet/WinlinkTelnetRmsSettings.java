/*
 * Settings screen for the telnet relay address and port. It includes a link that opens this
 * connection's node selection screen and shows that screen's master and filter summary.
 */
package settings.telnet;

import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class WinlinkTelnetRmsSettings extends SettingsPreferenceFragment {

    private CharSequence buildAredSummary(Preference p) {
        return WinlinkTelnetAredNSettings.buildSummary(getContext());
    }

    private boolean openAredSelect(Preference preference)
    {
        showFragment(new WinlinkTelnetAredNSettings());
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // The node screen opened from here writes the relay address and port when a node is
        // chosen, so reloading on resume shows those values.
        loadPreferenceValue("winlink_telnet_rms_relay_address");
        loadPreferenceValue("winlink_telnet_rms_relay_port");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_winlink_telnet_rms);
        configureNamePreference("winlink_telnet_rms_relay_address");
        configurePortPreference("winlink_telnet_rms_relay_port");
        final Preference selectNodes = findPreference("winlink_telnet_aredn_select");
        if (selectNodes != null) {
            // The summary is recomputed from preferences whenever it is shown, so it reflects
            // changes made on the node screen.
            selectNodes.setSummaryProvider(this::buildAredSummary);
            selectNodes.setOnPreferenceClickListener(this::openAredSelect);
        }
    }

}
