/*
 * Settings screen for the terminal telnet connection. It configures the address as a name
 * preference and the port as a port preference.
 */
package settings.telnet;

import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class TerminalTelnetSettings extends SettingsPreferenceFragment {

    @Override
    protected void updateSummary(Preference preference, String defaultValue) {
        // Calls the base summary update only for a non-null preference; null is ignored.
        if (preference != null) {
            super.updateSummary(preference, defaultValue);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_terminal_telnet);
        configureNamePreference("terminal_telnet_address");
        configurePortPreference("terminal_telnet_port");
    }
}
