/*
 * Acts as the incoming-call listener for the Torsavo TNC. startSession runs the base start and
 * then reads lines until input ends. In handleText, a line with at least two space-separated
 * tokens spawns a TorsavoServerSession on its own thread, registered with the session manager
 * under a copy of this listener's channel state. Its settings hold only the TNC type and a version
 * marker. It reports itself as incoming, unconfigured and without retries.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import protocol.SessionProtocol;
import app.torsavo.TncSettingsFragment;
import app.alravex.HardwareLayer;
import app.alravex.TransportRegistry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.util.List;
import java.util.Locale;
import com.prisavia.woad.R;

/**
 * Listener that waits on the TNC and hands each caller to a new TorsavoServerSession on its own
 * thread. It does not retry and is not connectable.
 */
public class TorsavoListenerSession extends TorsavoSession implements SessionProtocol {

    TorsavoListenerSession() {
    }

    private TorsavoListenerSession(WoADService service, MessageRepository serviceContext, SessionConfig channelState) {
        super(service, serviceContext, channelState);
        setSessionMode(SessionMode.SESSION_MODE_LISTENER);
    }

    /**
     * Passes the registry title through a plain "%1$s" pattern in Locale.US, so the result is the
     * title itself.
     */
    private static String formatTncName(Context context, String hardwareType) {
        return String.format(Locale.US,
                "%1$s",
                TransportRegistry.getTitle(context, hardwareType));
    }

    @Override
    public boolean checkTncReady(MainActivity activity, final SessionConfig client) {
        // Without a registered transport for the configured type there is nothing to probe, so the
        // check passes; otherwise the hardware layer decides.
        final String hardwareType = client.settings.get("torsavo1_tnc_type");
        if (TransportRegistry.find(hardwareType) == null) {
            return true; // no registered transport to check
        }
        return HardwareLayer.isAvailable(activity, client);
    }

    @Override
    public TorsavoListenerSession createSession(WoADService service, MessageRepository serviceContext, SessionConfig client) {
        return new TorsavoListenerSession(service, serviceContext, client);
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new TncSettingsFragment();
    }

    @Override
    public String getValue() {
        // Appends "_INCOMING" to the protocol name, which keeps this listener's value apart from
        // the outgoing session's "_OUTGOING" value.
        return getProtocolName() + "_INCOMING";
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public boolean supportsDirection() {
        return false;
    }

    @Override
    public boolean isOutgoing() {
        // Overrides the SessionBase default of true, since the listener waits for callers instead
        // of calling out.
        return false;
    }

    @Override
    public String getDisplayName(Context context) {

        return context.getString(R.string.session_torsavo_incoming);
    }

    @Override
    public String describeSettings(PreferenceMap preferences, Context context) {
        return formatTncName(context, preferences.get("torsavo1_tnc_type"));
    }

    @Override
    public void loadSettings(SharedPreferences sharedPreferences, PreferenceMap preferences, Context context) {
        super.loadSettings(sharedPreferences, preferences, context);
        // Records version "1" under TORSAVO1_LISTENER_VERSION. No client address settings are kept
        // for a listener.
        preferences.put("TORSAVO1_LISTENER_VERSION", "1");
    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferences, final Context context) {
        TorsavoSession.putDefaults(editor, sharedPreferences, preferences, context);
    }

    @Override
    public boolean canStart(final MainActivity activity, final SessionConfig client) {
        return true;
    }

    @Override
    public void handleText(final String line) {
        // Spawn a server thread for the caller and stay open.
        // The server session gets its own copy of the channel state
        SessionConfig channelState = new SessionConfig(getChannelState());
        // Only the second space-separated token is used: a line "X Y" gives caller "Y", and a line
        // with no space is ignored, so no thread starts.
        final String[] substrings = line.split(" ");
        if (substrings.length > 1) {
            final String callerCallsign = substrings[1];
            // The server session gets the shared TNC and the copied state, which its constructor
            // renames and marks running, so this listener's own channel state keeps its name.
            SessionBase session = new TorsavoServerSession(this, getTnc(), channelState, callerCallsign);
            WoADService.getSessionManager().register(session.getChannelState(), session, WoADService.getInstance());
            Thread thread = new Thread(session);
            thread.setName("WoAD_TORSAVO1_SERVER_" + callerCallsign);
            thread.start();
            // Sets the listener's own protocol controller to CONNECTED, after the server thread
            // has been started.
            super.markConnected();
        }
    }

    @Override
    public void restoreFromBundle(SharedPreferences.Editor editor, Bundle extras) {
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(MainActivity activity, SessionConfig client, final int source) {
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public boolean supportsRetry() {
        // Returning false means SessionBase.onSessionEnd, which asks SessionProtocol sessions
        // whether they support retries, always sets STOPPED with no reconnect scheduled.
        return false;
    }

    @Override
    public String getSummary(SharedPreferences sharedPreferences, Context context) {
        // Reads the TNC type straight from shared preferences with an empty-string default, unlike
        // describeSettings, which reads the loaded preference map.
        return formatTncName(context, sharedPreferences.getString("torsavo1_tnc_type", ""));
    }

    @Override
    public boolean isConnectable() {
        return false;
    }

    @Override
    public List getChannels(SharedPreferences sharedPreferences, Context context) {
        return null;
    }

    @Override
    public String describePeer(SessionChannelPair sessionPair, Context context) {
        return null;
    }

    @Override
    public boolean startSession(final Context context) {
        // Unlike the outgoing session, no connect request is sent here.
        final boolean state = super.startSession(context);
        // Blocks until readIncomingLines returns: at end of input, when processPending reports the
        // session done, or on an I/O error other than a terminal-mode timeout.
        readIncomingLines();
        return state;
    }
}
