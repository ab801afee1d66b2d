/*
 * Sets up the APRS iGate preference screen and provides a live summary for the preference that
 * leads to it. The screen's XML is loaded first, then the iGate callsign and SSID entries get
 * their input configuration from the base fragment. The static summary binder reads the shared
 * preferences each time the summary is drawn, so it always reflects the stored forwarding flag,
 * server, callsign and SSID.
 */
package app.settings.packet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.woad.R;

/**
 * APRS iGate server forwarding.
 */
public class AprsIgateFragment extends PacketBaseFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the screen's XML before the two keys below are configured, since both keys are
        // defined in that XML.
        initPreferences(savedInstanceState, rootKey, R.xml.packet_aprs_igate_preferences);

        configureShortCodePreference("aprs_igate_callsign");
        configureSmallIntPreference("aprs_igate_ssid");
    }

    /**
     * Static so another screen can bind it to its own preference; a null preference is ignored and
     * nothing is installed.
     */
    public static void bindAprsSummary(SharedPreferences preferences, Preference preference, Context context) {
        if (preference == null) return;
        preference.setSummaryProvider(pr -> {
            final StringBuilder sb = new StringBuilder(2);
            // With forwarding off (the default), the summary is only the cross mark.
            if (preferences.getBoolean("aprs_igate_forward", false)) {
                sb.append("✓").append(" ");
                sb.append(CoordinateUtils.getPreferenceEntry(
                        preferences, context, R.array.aprs_server_names, R.array.aprs_server_codes,
                        "aprs_igate_server", R.string.aprs_default_igate_server));
                // When the primary-callsign flag is false (it defaults to true), the iGate's own
                // callsign is added in brackets.
                final boolean useSsid = preferences.getBoolean("aprs_callsign_use_primary", true);
                if (!useSsid) {
                    sb.append(" [");
                    sb.append(preferences.getString("aprs_igate_callsign", ""));
                    try {
                        // Example: callsign "ABC" with SSID "7" gives " [ABC-7]". SSID "0" or "16"
                        // falls outside 1..15 and gives " [ABC]". A non-numeric SSID is caught
                        // below and also gives " [ABC]".
                        final int value = Integer.parseInt(preferences.getString("aprs_igate_ssid", "0"));
                        if (value > 0 && value <= 15) {
                            sb.append("-").append(value);
                        }
                    } catch (NumberFormatException ignored) {
                        // The SSID should not be empty, but we will just ignore this
                    }
                    sb.append("]");
                }
            } else {
                sb.append("✗");
            }
            // The StringBuilder is returned directly, since it is already a CharSequence.
            return sb;
        });
    }
}
