package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import app.solnovex.MultiplexerRegistry;
import tnc.TncRegistry;
import app.ble.TransportBase;
import app.settings2.TncConfigPreferenceFragment;
import protocol.SessionProtocol;

import java.util.List;

/**
 * Listener session. For each incoming connection it starts a PacketServerSession on its own thread
 * and never sends data itself.
 */
public class SolnovexListenerSession extends SolnovexSession implements SessionProtocol {
    public SolnovexListenerSession() {}

    @Override
    public void restoreFromBundle(SharedPreferences.Editor prefsEditor, Bundle argBundle) {
        // Does nothing in this mode.
        return;
    }

    @Override
    public void writeRaw(byte[] argBuffer) {
        // The listener does not write raw data.
    }

    /**
     * Each connection gets its own SessionConfig built from this listener's channel state. It is
     * registered before its thread starts, so the registry knows it once it runs.
     */
    @Override
    public void handlePacket(String sourceAddress, Byte tncPort) {
        // Serve each incoming connection on its own thread.
        SessionConfig newSettings = new SessionConfig(getChannelState());
        SessionBase newSession = new PacketServerSession(this, getListener(), newSettings,
                sourceAddress, tncPort);
        WoADService.getSessionManager().register(newSession.getChannelState(), newSession,
                WoADService.getInstance());
        Thread newThread = new Thread(newSession);
        // The source address in the thread name tells concurrent server threads apart.
        newThread.setName("WoAD_SOLNOVEX_SERVER_" + sourceAddress);
        newThread.start();
    }

    @Override
    public void openTransport() {
        // In packet mode, we use multiplexers instead.
        return;
    }

    @Override
    public boolean startSession(Context appContext) {
        // The label is looked up before the base session starts.
        String sessionLabel = appContext.getString(R.string.solnovex_tnc_settings_session_listening);
        boolean result = super.startSession(appContext);
        setSender(MultiplexerRegistry.getOrCreate(getResources(), getListener()));
        // Port registration, the session label and line reading happen only when the listener
        // attaches to the multiplexer. The returned result reflects only super.startSession.
        if (getSender().registerListener(this)) {
            // The listener always registers port 0, unlike the client, which uses the sender's TNC
            // port.
            getListener().sendInitFrames(appContext, getCallsignWithSsid(), (byte)0, getSessionName());
            WoADService.setSessionLabel(getChannelState(), sessionLabel);
            // Start reading any incoming lines.
            readIncomingLines();
        }
        return result;
    }

    @Override
    public boolean checkTncReady(MainActivity argActivity, SessionConfig argSettings) {
        TransportBase activeTransport =
                TncRegistry.findTransport(argSettings.settings.get("solnovex_tnc_connection_type"));
        if (activeTransport != null) {
            return activeTransport.requestPermissions(argActivity, argSettings);
        }
        return true;
    }

    @Override
    public boolean processPending() {
        // Pending work for a listener means shutting down. The transport is closed and true is
        // returned every time.
        closeTransport();
        return true;
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(MainActivity argActivity,
                                                                SessionConfig argSettings,
                                                                int argRequestCode) {
        TransportBase activeTransport =
                TncRegistry.findTransport(argSettings.settings.get("solnovex_tnc_connection_type"));
        if (activeTransport != null) {
            return activeTransport.getPermissionState(argActivity, argSettings, argRequestCode);
        }
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public boolean canStart(MainActivity argActivity, SessionConfig argSettings) {
        // There is no destination to validate, so sending is always allowed.
        return true;
    }

    @Override
    public String getDisplayName(Context argContext) {
        return argContext.getString(R.string.pref_outpost_mode_packet_global);
    }

    @Override
    public String getValue() {
        return getProtocolName() + "_INCOMING";
    }

    @Override
    public void loadSettings(SharedPreferences sharedPrefs, PreferenceMap prefMap, Context context) {
        super.configure(sharedPrefs, prefMap, context);
        prefMap.loadBoolean(sharedPrefs, "packet_digipeat", Boolean.FALSE);
    }

    @Override
    public boolean isConnectable() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public boolean isOutgoing() {
        return false;
    }

    @Override
    public boolean hasProtocolController() {
        return false;
    }

    @Override
    public boolean supportsDirection() {
        return false;
    }

    @Override
    public String describePeer(SessionChannelPair argSession, Context argContext) {
        // Callers must accept null here. The listener has no channel to describe.
        return null;
    }

    @Override
    public List getChannels(SharedPreferences sharedPrefs, Context argContext) {
        // Returns null, not an empty list, because the listener offers no channel choice.
        return null;
    }

    @Override
    public String getSummary(SharedPreferences argSettings, Context argContext) {
        // The default "" keeps the status text from becoming "null" when the key is missing.
        return wrapConnectionType(
                argContext,
                argSettings.getString("solnovex_tnc_connection_type", ""));
    }

    @Override
    public void saveSettings(SharedPreferences.Editor editPrefs,
                           SharedPreferences sharedPrefs,
                           PreferenceMap prefMap,
                           Context argContext) {
        super.saveConfig(editPrefs, sharedPrefs, prefMap, argContext);
        // The digipeat setting is the only key this mode adds over the base configuration.
        prefMap.putBoolean(editPrefs, "packet_digipeat", Boolean.FALSE);
    }

    @Override
    public String describeSettings(PreferenceMap argPrefs,
                                        Context argContext) {
        return wrapConnectionType(
                argContext,
                argPrefs.get("solnovex_tnc_connection_type"));
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new TncConfigPreferenceFragment();
    }

    @Override
    public SolnovexListenerSession createSession(WoADService argService,
                                               MessageRepository argChannel,
                                               SessionConfig argSettings) {
        return new SolnovexListenerSession(argService, argChannel, argSettings);
    }

    private SolnovexListenerSession(WoADService argService,
                                 MessageRepository argChannel,
                                 SessionConfig argSettings) {
        super(argService, argChannel, argSettings);
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_LISTENER);
    }

    // ******** Private methods ********
    private static String wrapConnectionType(Context argContext, String argConnectionType) {
        // The connection type is returned as-is. A null type becomes the text "null".
        StringBuilder result = new StringBuilder(1);
        result.append(argConnectionType);
        return result.toString();
    }
}
