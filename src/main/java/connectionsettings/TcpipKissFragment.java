/*
 * Loads the TCP/IP KISS screen and gives its address and port entries host-name and port input
 * configuration from the base fragment.
 */
package connectionsettings;

import android.os.Bundle;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

/**
 * Settings for TCP/IP KISS connection.
 */
public class TcpipKissFragment extends SettingsPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.tcpip_preferences);

        configureNamePreference("tcpip_kiss_address");
        configurePortPreference("tcpip_kiss_port");
    }
}
