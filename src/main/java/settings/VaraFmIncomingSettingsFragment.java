package settings;

import android.os.Bundle;

import com.prisavia.woad.R;

/** Settings of a VARA FM listener: the modem connection. */
public class VaraFmIncomingSettingsFragment extends VaraSettingsBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.vara_fm_incoming);
    }
}
