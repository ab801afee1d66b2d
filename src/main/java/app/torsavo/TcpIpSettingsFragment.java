/*
 * Settings screen for a TNC reached over TCP/IP: host address, command port and data port. A
 * change listener on the command port keeps the data port one above it.
 */
package app.torsavo;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class TcpIpSettingsFragment extends SettingsPreferenceFragment {

    // Command port
    private boolean onCommandPortChanged(@Nullable Preference preference, Object newValue) {
        String port = newValue.toString().trim();
        // Whenever the command port changes, the data port is set to commandPort + 1.
        // The data port itself can still be edited separately.
        // A value that is not a number is rejected.
        if (! port.isEmpty()) {
            try {
                int commandPortInt = Integer.parseInt(port);
                // If the data port row is absent, the parsed number is discarded and the change is
                // still accepted.
                EditTextPreference dataPort = findPreference("torsavo1_tcpip_data_port");
                if (dataPort != null) {
                    dataPort.setText(Integer.toString(commandPortInt + 1));
                    return true;
                }
            } catch (NumberFormatException  ignore) {
                return (false);
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.tnc_tcpip_preferences);

        configureNamePreference("torsavo1_tcpip_address");
        configurePortPreference("torsavo1_tcpip_command_port");
        configurePortPreference("torsavo1_tcpip_data_port");

        Preference commandPort = findPreference("torsavo1_tcpip_command_port");
        if (commandPort != null)
            commandPort.setOnPreferenceChangeListener((preference, newValue) ->
                    onCommandPortChanged(preference, newValue));
    }

}
