package varasettings;

import android.os.Bundle;

import com.prisavia.woad.R;

import settings.VaraSettingsBase;

/** Settings of a VARA FM outgoing session: the station called, up to two digipeaters, the modem connection. */
public class VaraFmSettings extends VaraSettingsBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.vara_fm_outgoing);
        configureCallsignPreference("vara_rms_address");
        configureSmallIntPreference("vara_rms_ssid");
        configureCallsignPreference("vara_repeater_one_callsign");
        configureSmallIntPreference("vara_repeater_one_ssid");
        configureCallsignPreference("vara_repeater_two_callsign");
        configureSmallIntPreference("vara_repeater_two_ssid");
    }
}
