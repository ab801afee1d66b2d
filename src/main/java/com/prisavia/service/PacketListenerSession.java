/*
 * Passive AX.25 listener that accepts incoming connections instead of dialling out. startSession
 * binds a data link to the local address only, labels the channel and starts reading. Each connect
 * indication builds a PacketP2pServerSession from the listener's channel state and TNC, registers
 * it with the session manager, and runs it on its own thread. Data frames that arrive outside such
 * a connection are ignored. Its settings cover digipeating and APRS igate keys, and its summary is
 * just the TNC label plus the modem description.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ax25.Ax25Address;
import ax25.Ax25DataLinkAccessPoint;
import ax25.Ax25Frame;
import ax25.Ax25Address2;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;
import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;
import protocol.SessionProtocol;
import app.settings.packet.AprsSettingsFragment;

import java.util.List;
import java.util.Locale;

public class PacketListenerSession extends Ax25Session implements SessionProtocol {

    /**
     * Leaves the base session without a service, repository or config; createSession is what
     * builds a listener that can run.
     */
    public PacketListenerSession() {
    }

    private PacketListenerSession(final WoADService service, final MessageRepository messageRepo, final SessionConfig config) {
        super(service, messageRepo, config);
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_LISTENER);
    }

    /**
     * The listener itself never connects out and carries no protocol controller; conversations are
     * handled by the server sessions it spawns.
     */
    @Override
    public boolean isConnectable() {
        return false;
    }

    @Override
    public boolean hasProtocolController() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public boolean canStart(final MainActivity mainActivity, final SessionConfig config) {
        return true;
    }

    @Override
    public String getValue() {
        return getProtocolName() + "_INCOMING";
    }

    @Override
    public boolean supportsDirection() {
        return false;
    }

    @Override
    public boolean isOutgoing() {
        return false;
    }

    /**
     * A listener has no channel choices, so this returns null rather than a list; describePeer
     * likewise returns null.
     */
    @Override
    public List getChannels(final SharedPreferences prefs, final Context context) {
        return null;
    }

    @Override
    public String getDisplayName(final Context context) {
        return context.getString(R.string.msg_fragment_title_packet_listener);
    }

    @Override
    public PacketListenerSession createSession(final WoADService service, final MessageRepository messageRepo, final SessionConfig config) {
        return new PacketListenerSession(service, messageRepo, config);
    }

    @Override
    public String describePeer(final SessionChannelPair scPair, final Context context) {
        return null;
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new AprsSettingsFragment();
    }

    @Override
    public void loadSettings(final SharedPreferences prefs, final PreferenceMap map, final Context appContext) {
        // Base settings load first, then PACKET_VERSION is forced to "1". The igate server default
        // comes from a string resource rather than a literal, and saveSettings uses the same
        // resource default.
        super.loadSettings(prefs, map, appContext);
        // Overrides
        map.put("PACKET_VERSION", "1");
        map.loadBoolean(prefs, "packet_digipeat", false);
        map.loadBoolean(prefs, "aprs_igate_forward", false);
        map.loadBoolean(prefs, "aprs_callsign_use_primary", true);
        map.loadString(prefs, "aprs_igate_callsign", "");
        map.loadString(prefs, "aprs_igate_ssid", "");
        map.loadString(prefs, "aprs_igate_server", appContext.getString(R.string.pref_aprs_igate_server_default));
    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences prefs, final PreferenceMap map, final Context appContext) {
        super.saveSettings(editor, prefs, map, appContext);
        map.putBoolean(editor, "packet_digipeat", false);
        map.putBoolean(editor, "aprs_igate_forward", false);
        map.putBoolean(editor, "aprs_callsign_use_primary", true);
        map.putString(editor, "aprs_igate_callsign", "");
        map.putString(editor, "aprs_igate_ssid", "");
        map.putString(editor, "aprs_igate_server", appContext.getString(R.string.pref_aprs_igate_server_default));
    }

    @Override
    public String describeSettings(final PreferenceMap map, final Context context) {
        // The description is only the bracketed modem label, or an empty string when the map has
        // no TNC type.
        String tncType = map.get("packet_tnc_type");
        return formatTncLabel(context, tncType);
    }

    @Override
    public String getSummary(final SharedPreferences prefs, final Context context) {
        StringBuilder description = new StringBuilder(2);
        String tncType = prefs.getString("packet_tnc_type", "");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        description.append(formatTncLabel(context, tncType));
        if (physicalLayer != null) {
            description.append("\n");
            description.append(physicalLayer.getDescription(prefs, context));
        }
        return description.toString();
    }

    /**
     * Left empty: a listener does not use stray data frames, and each connected peer's data goes
     * to its own server session.
     */
    @Override
    public void dataIndication(final Ax25Frame frame) {
    }

    @Override
    public void connectCreateIndication(final Ax25Frame frame) {
        // P2P session
        final SessionConfig sessionConfig = new SessionConfig(getChannelState());
        final SessionBase packetP2pServerSession = new PacketP2pServerSession(this, getTnc(), sessionConfig, frame);
        WoADService.getSessionManager().register(packetP2pServerSession.getChannelState(), packetP2pServerSession, WoADService.getInstance());
        Thread outgoingThread = new Thread(packetP2pServerSession);
        outgoingThread.setName("WoAD_PACKET_SERVER_" + frame.getSource().getDisplayName());
        outgoingThread.start();
    }

    /**
     * Every destination address is accepted, so any incoming connect request proceeds to
     * connectCreateIndication.
     */
    @Override
    public boolean connectQueryIndication(final Ax25Address2 destAddress) {
        return true;
    }

    @Override
    public void openTransport() {
        // No need to open a transport connection
    }

    @Override
    public boolean startSession(Context context) {
        // The base result is ignored. The link is created with null remote and repeater addresses,
        // since peers are learned from incoming frames. The label is set and reading starts only
        // when creation succeeds; otherwise false is returned.
        super.startSession(context);
        setMdl(Ax25DataLinkAccessPoint.create(getLink(), this,
                this,
                this,
                this,
                getTnc(),
                new Ax25Address(getChannelState().extraA, (byte) getChannelState().extraB),
                null,
                null,
                null,
                getChannelState().name));
        if (getMdl() != null) {
            String hint = context.getString(R.string.msg_incoming_session_summary_vanilla);
            WoADService.setSessionLabel(getChannelState(), hint);
            readIncomingLines();
            return true;
        }
        return false;
    }

    /**
     * Anything pending on the listener is handled by closing its transport and reporting success.
     */
    @Override
    public boolean processPending() {
        // Drop the connection
        closeTransport();
        return true;
    }

    @Override
    public boolean checkTncReady(final MainActivity mainActivity, final SessionConfig sessionConfig) {
        final String tncType = sessionConfig.settings.get("packet_tnc_type");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        if (physicalLayer != null) {
            return physicalLayer.hasPermission(mainActivity, sessionConfig);
        }
        return true;
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity mainActivity, final SessionConfig sessionConfig, final int requestCode) {
        final String tncType = sessionConfig.settings.get("packet_tnc_type");
        final PhysicalLayer physicalLayer = ModemRegistry.findModem(tncType);
        if (physicalLayer != null) {
            return physicalLayer.getPermissionState(mainActivity, sessionConfig, requestCode);
        }
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public void restoreFromBundle(final SharedPreferences.Editor editor, final Bundle bundle) {
        // No relevant bundle settings
    }

    // private
    private static String formatTncLabel(final Context context, final String tncType) {
        StringBuilder sessionContext = new StringBuilder(12);
        if (tncType != null) {
            sessionContext.append(String.format(Locale.US, "[%1$s]", ModemRegistry.getLabelFor(context, tncType)));
        }
        return sessionContext.toString();
    }

}
