/*
 * Implements the VARA text command set on top of a transport supplied by subclasses through
 * openConnection, startReaders and writeBytes. openSession connects, starts the reader threads,
 * then configures the modem. sendConnect and sendDisconnect issue the link commands. Every command
 * goes through sendCommand and ends in \r. The station callsign comes from the app's default
 * shared preferences, and the target and repeaters come from the session's settings.
 */
package app.vara;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prisavia.service.VaraBaseSession;
import com.prisavia.service.VaraFmClientSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.util.Locale;

public abstract class VaraHfLayer extends HardwareLayer {
    /**
     * Used for registry prototypes, which have no service or settings.
     */
    VaraHfLayer() {
    }

    /**
     * Appends a space and the callsign, then "-N" only when the SSID parses to 1 through 15. For
     * example, ("CALL", "3") appends " CALL-3", while ("CALL", "0"), ("CALL", "") or ("CALL",
     * "20") append " CALL".
     */
    private static void appendCallsign(StringBuilder builder,
                                       String callsign,
                                       String ssid) {
        builder.append(" ");
        builder.append(callsign);
        try {
            final int ssidInt = Integer.parseInt(ssid);
            if (ssidInt > 0 && ssidInt <= 15) {
                builder.append("-");
                builder.append(ssidInt);
            }
        } catch (NumberFormatException e) {
            // ignore missing or invalid SSID
        }
    }

    /**
     * Builds "CONNECT <own> <target>[ VIA <rep1>[ <rep2>]]\r". For example, own CALL-3 and target
     * GATE give "CONNECT CALL-3 GATE\r". The VIA part is added only for a VaraFmClientSession with
     * repeater one enabled.
     */
    public void sendConnect(final VaraBaseSession session,
                            final PreferenceMap sessionConfig) {
        final SharedPreferences localSettings = PreferenceManager.getDefaultSharedPreferences(getService());

        final StringBuilder builder = new StringBuilder(6);
        builder.append("CONNECT");

        appendCallsign(builder,
                localSettings.getString("callsign", ""),
                localSettings.getString("ssid", ""));

        appendCallsign(builder,
                sessionConfig.getString("vara_rms_address", ""),
                sessionConfig.getString("vara_rms_ssid", ""));

        // add maximum of 2 repeater callsigns if we are a VaraFmClient session
        if (session instanceof VaraFmClientSession &&
                sessionConfig.getBoolean("vara_repeater_one_enabled", Boolean.FALSE)) {
            builder.append(" VIA");

            appendCallsign(builder,
                    sessionConfig.getString("vara_repeater_one_callsign", ""),
                    sessionConfig.getString("vara_repeater_one_ssid", ""));

            // Repeater two is only considered when repeater one is enabled.
            if (sessionConfig.getBoolean("vara_repeater_two_enabled", Boolean.FALSE)) {
                appendCallsign(builder,
                        sessionConfig.getString("vara_repeater_two_callsign", ""),
                        sessionConfig.getString("vara_repeater_two_ssid", ""));
            }
        }
        builder.append("\r");

        sendCommand(builder.toString());
    }

    public void sendDisconnect() {
        sendCommand("DISCONNECT\r");
    }

    public boolean openSession(
            WoADService service,
            /* @NonNull */ SessionConfig settings
    ) {
        if (openConnection(service, settings)) {
            final SharedPreferences localSettings = PreferenceManager.getDefaultSharedPreferences(getService());
            final String callsign = localSettings.getString("callsign", "");

            // Readers start before the setup commands so that the modem's replies are consumed and
            // routed through handleResponse.
            startReaders();
            String turnListenOn;

            sendCommand(String.format(Locale.US, "%1$s %2$s%3$s", "MYCALL", callsign, "\r"));
            sendCommand(String.format(Locale.US, "%1$s %2$s%3$s", "PUBLIC", "ON", "\r"));
            // A protocol name containing "_INCOMING" sends "LISTEN ON\r"; any other protocol sends
            // "LISTEN OFF\r".
            if (settings.protocol.contains("_INCOMING")) {
                turnListenOn = "ON";
            } else {
                turnListenOn = "OFF";
            }
            sendCommand(String.format(Locale.US, "%1$s %2$s%3$s", "LISTEN", turnListenOn, "\r"));

            // the bandwidth is only sent when one is configured
            String bandwidth = settings.settings.getString("vara_hf_bandwidth", "");
            // With no bandwidth set, no BW command is sent. Otherwise the value follows BW without
            // a space, so "2300" becomes "BW2300\r".
            if (!bandwidth.isEmpty()) {
                sendCommand(String.format(Locale.US, "%1$s%2$s%3$s", "BW", bandwidth,"\r"));
            }
            return true;
        }
        // When openConnection fails, no readers start and no commands are sent.
        return false;
    }

    /**
     * Used for working instances, which carry the service and settings that getService and
     * getSettings return.
     */
    protected VaraHfLayer(WoADService service, PreferenceMap settings) {
        super(service, settings);
    }

    /**
     * Returning true must leave the transport ready for startReaders and writeBytes, since
     * openSession calls them next.
     */
    abstract boolean openConnection(
            WoADService service,
            SessionConfig settings
    );

    public abstract void startReaders();
}
