/*
 * Outgoing AX.25 packet client that connects to an RMS station, optionally through up to two
 * repeaters and a connect script. An instance made with the public constructor answers the
 * SessionProtocol questions: start checks, channel lists, settings copy and summary text.
 * createSession builds the working session. The static formatters turn either SharedPreferences or
 * a PreferenceMap into one label of address, repeater path, script keyword and TNC label.
 * startSession builds the data link from the link's RMS and repeater addresses, sends a connect
 * request, runs the connect script, and only then starts reading lines.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ax25.Ax25Address;
import ax25.Ax25DataLinkAccessPoint;
import ax25.Ax25Frame;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;
import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;
import protocol.SessionProtocol;
import script.ScriptParser;
import script.ScriptRunner;
import app.settings.packet.PacketAddressingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PacketClientSession extends Ax25Session implements SessionProtocol {

    /**
     * Leaves the base session without a service, repository or config. Only the protocol methods
     * are meaningful on such an instance, and createSession is the way to get a runnable one.
     */
    public PacketClientSession() {
    }

    /**
     * Reached only through createSession; fixes the mode to the P2P packet client so the base
     * class treats the session as outgoing packet.
     */
    private PacketClientSession(final WoADService service, final MessageRepository messageRepo, final SessionConfig config) {
        super(service, messageRepo, config);
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT);
    }

    /**
     * Reads the same keys with the same defaults as getSummary, but passes a null TNC type, so the
     * result never has the trailing bracketed modem label.
     */
    public static String formatSessionSummary(final SharedPreferences prefs, final Context context) {
        return formatSessionLabel(context,
                prefs.getString("packet_rms_address", ""),
                prefs.getString("packet_rms_ssid", "0"),
                prefs.getBoolean("packet_repeater_one_enabled", false),
                prefs.getString("packet_repeater_one_callsign", ""),
                prefs.getString("packet_repeater_one_ssid", "0"),
                prefs.getBoolean("packet_repeater_two_enabled", false),
                prefs.getString("packet_repeater_two_callsign", ""),
                prefs.getString("packet_repeater_two_ssid", "0"),
                prefs.getBoolean("packet_script_enabled", false),
                prefs.getString("packet_script", ""),
                null);
    }

    @Override
    public boolean canStart(final MainActivity mainActivity, final SessionConfig config) {
        String rmsAddress = config.settings.getString("packet_rms_address", "");
        // A start is refused only when all three hold: the session is not a terminal, no connect
        // script is enabled, and the RMS address fails the AX.25 callsign check. With a script
        // enabled, even an empty address passes.
        if (!config.terminal && !config.settings.getBoolean("packet_script_enabled", false) && !Ax25Frame.isValidCallSignText(rmsAddress)) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.err_invalid_packet_rms_callsign), true, true);
            return false;
        }
        return true;
    }

    @Override
    public String getValue() {
        // The "_OUTGOING" suffix distinguishes this protocol's value from the listener's
        // "_INCOMING" value built from the same protocol name.
        return getProtocolName() + "_OUTGOING";
    }

    @Override
    public boolean supportsDirection() {
        return true;
    }

    @Override
    public boolean isOutgoing() {
        return true;
    }

    @Override
    public List getChannels(final SharedPreferences prefs, final Context context) {
        // The TNC type key selects the modem. A known modem supplies its own version list.
        // Otherwise a one-element list holding Integer 0 is returned, so callers never receive an
        // empty or null list here.
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(prefs.getString("packet_tnc_type", ""));
        if (physicalLayer != null) {
            return physicalLayer.getVersions(prefs, context);
        } else {
            final List values = new ArrayList<>(1);
            values.add(Integer.valueOf(0));
            return values;
        }
    }

    @Override
    public String getDisplayName(final Context context) {
        return context.getString(R.string.msg_fragment_title_packet_client);
    }

    @Override
    public PacketClientSession createSession(final WoADService service, final MessageRepository messageRepo, final SessionConfig config) {
        return new PacketClientSession(service, messageRepo, config);
    }

    @Override
    public String describePeer(final SessionChannelPair scPair, final Context context) {
        return PacketClientSession.describeChannel(scPair.channel, context);
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new PacketAddressingFragment();
    }

    @Override
    public void loadSettings(final SharedPreferences prefs, final PreferenceMap map, final Context appContext) {
        // The base settings are loaded first, so PACKET_VERSION is forced to "1" after anything
        // the base class put in the map.
        super.loadSettings(prefs, map, appContext);
        // Overrides
        map.put("PACKET_VERSION", "1");
        // packet options
        map.loadString(prefs, "packet_rms_address", "");
        // Blank SSID defaults are allowed here because formatSessionLabel treats a blank SSID as
        // "0" and formatCallsign omits a blank one.
        map.loadString(prefs, "packet_rms_ssid", "");
        map.loadBoolean(prefs, "packet_repeater_one_enabled", false);
        map.loadString(prefs, "packet_repeater_one_callsign", "");
        map.loadString(prefs, "packet_repeater_one_ssid", "");
        map.loadBoolean(prefs, "packet_repeater_two_enabled", false);
        map.loadString(prefs, "packet_repeater_two_callsign", "");
        map.loadString(prefs, "packet_repeater_two_ssid", "");
        map.loadBoolean(prefs, "packet_script_enabled", false);
        map.loadString(prefs, "packet_script", "");
        map.loadString(prefs, "packet_notes", "");
    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences prefs, final PreferenceMap map, final Context appContext) {
        // Writes back the same packet keys that loadSettings copies, apart from PACKET_VERSION;
        // SSID keys default to "0".
        super.saveSettings(editor, prefs, map, appContext);
        map.putString(editor, "packet_rms_address", "");
        map.putString(editor, "packet_rms_ssid", "0");
        map.putBoolean(editor, "packet_repeater_one_enabled", false);
        map.putString(editor, "packet_repeater_one_callsign", "");
        map.putString(editor, "packet_repeater_one_ssid", "0");
        map.putBoolean(editor, "packet_repeater_two_enabled", false);
        map.putString(editor, "packet_repeater_two_callsign", "");
        map.putString(editor, "packet_repeater_two_ssid", "0");
        map.putBoolean(editor, "packet_script_enabled", false);
        map.putString(editor, "packet_script", "");
        map.putString(editor, "packet_notes", "");
    }

    @Override
    public String describeSettings(final PreferenceMap map, final Context context) {
        // Unlike formatSessionSummary, this passes the stored TNC type, so the label gains a
        // bracketed modem label whenever that key is present in the map.
        return formatSessionLabel(context,
                map.get("packet_rms_address"),
                map.get("packet_rms_ssid"),
                map.getBoolean("packet_repeater_one_enabled", false),
                map.get("packet_repeater_one_callsign"),
                map.get("packet_repeater_one_ssid"),
                map.getBoolean("packet_repeater_two_enabled", false),
                map.get("packet_repeater_two_callsign"),
                map.get("packet_repeater_two_ssid"),
                map.getBoolean("packet_script_enabled", false),
                map.get("packet_script"),
                map.get("packet_tnc_type"));
    }

    @Override
    public String getSummary(final SharedPreferences prefs, final Context context) {
        // The result is the session label, which ends with the bracketed TNC label for the stored
        // type (even an empty one). When the registry knows the type, the modem's own description
        // follows on a second line.
        String tncType = prefs.getString("packet_tnc_type", "");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        StringBuilder description = new StringBuilder(12);
        // Session description
        String hint = formatSessionLabel(context,
                prefs.getString("packet_rms_address", ""),
                prefs.getString("packet_rms_ssid", "0"),
                prefs.getBoolean("packet_repeater_one_enabled", false),
                prefs.getString("packet_repeater_one_callsign", ""),
                prefs.getString("packet_repeater_one_ssid", "0"),
                prefs.getBoolean("packet_repeater_two_enabled", false),
                prefs.getString("packet_repeater_two_callsign", ""),
                prefs.getString("packet_repeater_two_ssid", "0"),
                prefs.getBoolean("packet_script_enabled", false),
                prefs.getString("packet_script", ""),
                tncType);
        // Connection description
        description.append(hint);
        if (physicalLayer != null) {
            description.append("\n");
            description.append(physicalLayer.getDescription(prefs, context));
        }
        return description.toString();
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    /**
     * The frequency appears only when it is positive and the mode is 0. The grid square goes on
     * its own line after it. Example: a null channel, or one with mode 1 and no grid square,
     * yields "-".
     */
    public static String describeChannel(final ChannelEntry channel, final Context context) {
        StringBuilder description = new StringBuilder(2);
        if (channel != null) {
            if ((channel.frequency > 0) && (channel.mode == 0)) {
                description.append(context.getString(R.string.msg_channel_frequency_format, CoordinateUtils.formatMicroScaled(channel.frequency)));
            }
            if ((channel.gridSquare != null) && !channel.gridSquare.isEmpty()) {
                if (description.length() > 0) {
                    description.append("\n");
                }
                description.append(context.getString(R.string.msg_grid));
                description.append(": ");
                description.append(channel.gridSquare);
            }
        }
        if (description.length() == 0) {
            description.append("-");
        }
        return description.toString();
    }

    public static String formatRepeaterPath(final SharedPreferences prefs) {
        String path = formatRepeaterChain(prefs.getBoolean("packet_repeater_one_enabled", false),
                prefs.getString("packet_repeater_one_callsign", ""),
                prefs.getString("packet_repeater_one_ssid", "0"),
                prefs.getBoolean("packet_repeater_two_enabled", false),
                prefs.getString("packet_repeater_two_callsign", ""),
                prefs.getString("packet_repeater_two_ssid", "0"));
        // When repeater one is disabled or blank, the chain is null and "-" is shown, even if
        // repeater two is set.
        return (path == null) ? "-" : path;
    }

    // private
    private static String formatCallsign(final boolean enabled, final String callsign, final String ssid) {
        // Returns null for a disabled or blank callsign. The callsign is trimmed, and "-ssid" is
        // appended unless the SSID is blank or "0". Example: " AB1CD ", "2" gives "AB1CD-2". The
        // SSID text itself is appended untrimmed.
        if (!enabled || (callsign == null) || callsign.trim().isEmpty()) {
            return null;
        }
        String formatted = callsign.trim();
        if ((ssid != null) && !ssid.trim().isEmpty() && !ssid.trim().equals("0")) {
            formatted = formatted + "-";
            formatted = formatted + ssid;
        }
        return formatted;
    }

    private static String formatRepeaterChain(final boolean repeaterOneEnabled, final String repeaterOneCallsign, final String repeaterOneSsid,
                                              final boolean repeaterTwoEnabled, final String repeaterTwoCallsign, final String repeaterTwoSsid) {
        // Repeater two is considered only after repeater one exists, so the path is "ONE" or "ONE,
        // TWO" and never just repeater two.
        String repeaterOne = formatCallsign(repeaterOneEnabled, repeaterOneCallsign, repeaterOneSsid);
        if (repeaterOne == null) {
            return null;
        }
        String repeaterTwo = formatCallsign(repeaterTwoEnabled, repeaterTwoCallsign, repeaterTwoSsid);
        return (repeaterTwo == null) ? repeaterOne : String.format(Locale.US, "%1$s, %2$s", repeaterOne, repeaterTwo);
    }

    /**
     * Blank SSID becomes "0", which suppresses the suffix. The script keyword is taken only when
     * scripting is enabled. Exactly one of four shapes is built, by whether a path and a keyword
     * exist. Example: "AB1CD", SSID "10", repeater one "RPT1", no script gives "AB1CD-10
     * [<repeaters> RPT1]". Any non-null TNC type, including "", adds " [label]".
     */
    private static String formatSessionLabel(final Context context, final String callsign, String ssid,
                                             final boolean repeaterOneEnabled, final String repeaterOneCallsign, final String repeaterOneSsid,
                                             final boolean repeaterTwoEnabled, final String repeaterTwoCallsign, final String repeaterTwoSsid,
                                             final boolean scriptEnabled, final String script, final String tncType) {
        StringBuilder sessionContext = new StringBuilder(12);
        if ((ssid == null) || ssid.trim().isEmpty()) {
            ssid = "0";
        }
        String path = formatRepeaterChain(repeaterOneEnabled,
                repeaterOneCallsign,
                repeaterOneSsid,
                repeaterTwoEnabled,
                repeaterTwoCallsign,
                repeaterTwoSsid);
        String terminal = scriptEnabled ? ScriptParser.lastKeyword(script) : null;
        String address;
        // A missing or blank callsign shows as "-".
        if ((callsign != null) && !callsign.trim().isEmpty()) {
            address = callsign;
            // The SSID is compared trimmed, but the untrimmed callsign and SSID go into the
            // formatted address, unlike formatCallsign, which trims the callsign.
            if (!ssid.trim().equals("0")) {
                address = String.format("%1$s-%2$s", callsign, ssid);
            }
        } else {
            address = "-";
        }
        if ((path != null) && (terminal != null)) {
            sessionContext.append(String.format("%1$s [%2$s %3$s] %4$s %5$s", address, context.getString(R.string.msg_session_detail_repeaters), path, context.getString(R.string.msg_session_detail_script), terminal));
        } else if (path != null) {
            sessionContext.append(String.format("%1$s [%2$s %3$s]", address, context.getString(R.string.msg_session_detail_repeaters), path));
        } else if (terminal != null) {
            sessionContext.append(String.format("%1$s %2$s %3$s", address, context.getString(R.string.msg_session_detail_script), terminal));
        } else {
            sessionContext.append(String.format("%1$s", address));
        }
        if (tncType != null) {
            sessionContext.append(String.format(Locale.US, " [%1$s]", ModemRegistry.getLabelFor(context, tncType)));
        }
        return sessionContext.toString();
    }

    @Override
    public boolean checkTncReady(final MainActivity mainActivity, final SessionConfig sessionConfig) {
        // Permission is delegated to the modem chosen by the TNC type. An unknown or missing type
        // counts as ready.
        final String tncType = sessionConfig.settings.get("packet_tnc_type");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        if (physicalLayer != null) {
            return physicalLayer.hasPermission(mainActivity, sessionConfig);
        }
        return true;
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity mainActivity, final SessionConfig sessionConfig, final int requestCode) {
        // Mirrors checkTncReady: the modem answers the request code, and with no modem the check
        // is reported complete.
        final String tncType = sessionConfig.settings.get("packet_tnc_type");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        if (physicalLayer != null) {
            return physicalLayer.getPermissionState(mainActivity, sessionConfig, requestCode);
        }
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public void openTransport() {
        // Nothing to do
    }

    @Override
    public boolean startSession(Context context) {
        // Base setup runs first; the link, TNC and channel state read below are used only after
        // it. The local address comes from the channel's extraA callsign and extraB narrowed to a
        // byte. The remote RMS address and both repeaters come from the link.
        final boolean result = super.startSession(context);
        setMdl(Ax25DataLinkAccessPoint.create(getLink(), this,
                this,
                this,
                this,
                getTnc(),
                new Ax25Address(getChannelState().extraA, (byte) getChannelState().extraB),
                getLink().getRmsAddress(),
                getLink().getRepeaterOne(),
                getLink().getRepeaterTwo(),
                getChannelState().name));
        // The sink must be set before connectRequest, because the request is issued through
        // getSink().
        setSink(getMdl());
        getSink().connectRequest();
        // The connect script runs after the connect request. When it reports failure, line reading
        // is never started, yet the base class's result is still returned unchanged.
        if (isRmsTargetValid()) {
            readIncomingLines();
        }
        return result;
    }

    // Runs the connect script, if one is configured
    private boolean isRmsTargetValid() {
        // True when there is no script or it parses to no steps. Otherwise the result is whatever
        // the script run returns. The runner is given this session, so its steps act on this
        // connection.
        String rmsTarget = getLink().getScript();
        if ((rmsTarget == null) || rmsTarget.trim().isEmpty()) {
            return true;
        }
        ScriptRunner scriptRunner = new ScriptRunner(this, rmsTarget);
        if (!scriptRunner.hasSteps()) {
            return true;
        }
        return scriptRunner.run();
    }

    @Override
    public void restoreFromBundle(final SharedPreferences.Editor editor, final Bundle bundle) {
        // Split "CALLSIGN-SSID" from the bundle into the address settings
        String callsign = bundle.getString("callsign", "");
        // Splits at the first hyphen. "AB1CD-7" stores address "AB1CD" and SSID "7", and "AB1CD"
        // stores an empty SSID. Repeaters and the script are switched off so the restored session
        // dials the address directly.
        String ssid = "";
        int locSsid = callsign.indexOf('-');
        if (locSsid != -1) {
            ssid = callsign.substring(locSsid + 1);
            callsign = callsign.substring(0, locSsid);
        }
        editor.putString("packet_rms_address", callsign);
        editor.putString("packet_rms_ssid", ssid);
        editor.putBoolean("packet_repeater_one_enabled", false);
        editor.putBoolean("packet_repeater_two_enabled", false);
        editor.putBoolean("packet_script_enabled", false);
    }

}
