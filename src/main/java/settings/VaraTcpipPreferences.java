package settings;

import android.os.Bundle;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

/** Address and ports of the VARA modem program's TCP interface. */
public class VaraTcpipPreferences extends SettingsPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.vara_tcpip_preferences);
        configureNamePreference("vara_tcpip_address");
        configurePortPreference("vara_tcpip_command_port");
        configurePortPreference("vara_tcpip_data_port");
    }
}
