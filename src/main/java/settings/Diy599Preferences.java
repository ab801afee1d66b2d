package settings;

import com.prisavia.woad.R;

/**
 * Settings screen for the DIY599 / LINK500 TNC profile: the WIN RPR TNC screen under its own keys,
 * where robust packet at 600 baud also takes the robust level (xr).
 */
public class Diy599Preferences extends WinRprTncPreferences {

    public Diy599Preferences() {
        super("packet_diy599_link500_tnc_", R.xml.packet_diy599_preferences);
    }

    @Override
    protected boolean isRobustMode(String operatingMode) {
        return super.isRobustMode(operatingMode)
                || operatingMode.compareTo(getString(R.string.packet_operating_mode_packet_R600)) == 0;
    }
}
