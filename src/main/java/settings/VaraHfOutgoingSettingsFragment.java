package settings;

import android.os.Bundle;

import com.prisavia.woad.R;

/** Settings of a VARA HF outgoing session: the station called, bandwidth and modem connection. */
public class VaraHfOutgoingSettingsFragment extends VaraSettingsBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.vara_hf_outgoing);
        configureCallsignPreference("vara_rms_address");
        configureSmallIntPreference("vara_rms_ssid");
    }
}
