package settings;

import android.os.Bundle;

import com.prisavia.woad.R;

/** Settings of a VARA HF listener: bandwidth and modem connection. */
public class VaraHfIncomingSettingsFragment extends VaraSettingsBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.vara_hf_incoming);
    }
}
