/*
 * Listener session for incoming VARA FM connections. The constructor puts it in listener mode, and
 * startSession shows a waiting label and then starts reading lines. connectedWith creates a
 * VaraServerSession for the remote callsign, which shares this session's hardware layer, registers
 * it, runs it on its own thread and marks this listener connected. Most SessionProtocol hooks
 * return fixed values: not connectable, not configured, no direction, always startable,
 * permissions complete, and no channels or peer text. Saving settings only resets TNC settings,
 * and summaries show the TNC type's display name.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.vara.HardwareLayer;
import app.vara.HardwareLayerRegistry;
import protocol.SessionProtocol;
import settings.VaraFmIncomingSettingsFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.util.List;
import java.util.Locale;

// Listens for incoming VARA FM connections
public class VaraFmIncomingSession extends VaraBaseSession implements SessionProtocol {

    VaraFmIncomingSession() { }

    private VaraFmIncomingSession(WoADService service, MessageRepository messageRepository,
                                  SessionConfig config) {
        super(service, messageRepository, config);
        // The mode is set only in this constructor, so every instance built by createSession is a
        // listener, while the no-argument instance keeps whatever default the base class has.
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_LISTENER);
    }

    private static String tncTypeLabel(Context context, String tncType) {
        // "%1$s" only turns the layer name into a string; if getLayerName returns null, it appears
        // as the text "null" rather than throwing.
        return String.format(Locale.US, "%1$s",
                HardwareLayerRegistry.getLayerName(context, tncType));
    }

    @Override public String getProtocolName() { return "VARA_FM"; }

    @Override public String getValue() {
        // Builds the key from the protocol name, giving "VARA_FM_INCOMING".
        return getProtocolName() + "_INCOMING";
    }

    @Override public boolean isConnectable() { return false; }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public boolean startSession(Context context) {
        // The base start runs first, and its result is returned unchanged; the label and line
        // reading below happen whether it succeeded or not.
        boolean result = super.startSession(context);
        String message = context.getString(
                R.string.packetScreen_waitingText_label);
        WoADService.setSessionLabel(getChannelState(), message);
        // Reading starts only after the waiting label is set, so the label is already showing when
        // the first incoming line is handled.
        readIncomingLines();
        return result;
    }

    @Override public MainActivity.PermissionResult getPermissionState(
            MainActivity activity, SessionConfig config, int channel) {
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public boolean supportsDirection() {
        return false;
    }

    @Override
    public boolean canStart(MainActivity mainActivity, SessionConfig config) {
        return true;
    }

    @Override
    public void connectedWith(String callsigns) {
        // Work on a copy of the configuration
        SessionConfig receiverSession = new SessionConfig(getChannelState());

        // Splitting on single spaces: callsigns "X ABC-1" yields the callsign "ABC-1". With
        // fewer than two words nothing is started and this listener is not marked connected.
        String[] parts = callsigns.split(" ");
        // A leading space still works: " ABC-1" splits into "" and "ABC-1", so parts[1] is
        // "ABC-1". Two spaces in a row ("X  ABC-1") leave an empty parts[1], and that empty string
        // becomes the callsign. Words after the second are ignored.
        if (parts.length > 1) {
            // Parse the callsign from the VARA protocol
            String incomingCallsign = parts[1];

            // Create a VARA server session for the incoming callsign
            SessionBase newSession = new VaraServerSession(this,
                    getHardwareLayer(), receiverSession, incomingCallsign);
            // Register the new session with the session manager
            WoADService.getSessionManager().register(newSession.getChannelState(), newSession, WoADService.getInstance());

            // Start its thread
            Thread newThread = new Thread(newSession);
            // The thread name includes the callsign, for example "WoAD_VARA_SERVER_ABC-1".
            newThread.setName("WoAD_VARA_SERVER_" + incomingCallsign);
            // The server session is registered with the session manager before its thread starts.
            newThread.start();

            // Mark this session as connected
            super.markConnected();
        }
    }

    @Override public boolean checkTncReady(MainActivity mainActivity, SessionConfig config) {
        // Ready when vara_tnc_type names no known layer (findLayer returns null), or when
        // HardwareLayer.isSupported approves the config; so an empty or unknown type counts as
        // ready.
        return HardwareLayerRegistry.findLayer(config.settings.get("vara_tnc_type")) == null
                || HardwareLayer.isSupported(mainActivity, config);
    }

    @Override
    public void saveSettings(SharedPreferences.Editor editor,
                           SharedPreferences sharedPreferences,
                           PreferenceMap defaults, Context context) {
        // Only the TNC settings are reset; no listener-specific keys are written, although
        // loadSettings adds a version marker.
        resetTncSettings(editor, sharedPreferences, defaults, context);
    }

    @Override public String getSummary(SharedPreferences sharedPreferences, Context context) {
        // A missing vara_tnc_type reaches getLayerName as an empty string.
        return tncTypeLabel(context, sharedPreferences.getString("vara_tnc_type", ""));
    }

    /**
     * Nothing is restored; an incoming listener has no callsign or channel fields to take from the
     * bundle.
     */
    @Override public void restoreFromBundle(SharedPreferences.Editor editor, Bundle b) { }

    @Override
    public boolean processPending() {
        // Closes the transport and always reports success.
        closeTransport();
        return true;
    }

    @Override public VaraFmIncomingSession createSession(
            WoADService service, MessageRepository messageRepository, SessionConfig config) {
        // Called on the no-argument instance to build a configured listener through the private
        // constructor.
        return new VaraFmIncomingSession(service, messageRepository, config);
    }

    @Override public void loadSettings(SharedPreferences sharedPreferences,
                            PreferenceMap defaults, Context context) {
        super.loadSettings(sharedPreferences, defaults, context);
        // The marker is put after the base load, so it replaces any VARA_LISTENER_VERSION value
        // the base loaded.
        defaults.put("VARA_LISTENER_VERSION", "1");
    }

    @Override public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new VaraFmIncomingSettingsFragment();
    }

    @Override public String getDisplayName(Context context) {
        return context.getString(R.string.session_vara_fm_incoming);
    }

    public String getDescription(Context context) {
        return context.getString(R.string.session_vara_fm_description);
    }

    @Override public String describeSettings(PreferenceMap settings, Context context) {
        // Same label as getSummary, but the TNC type is read from the session's PreferenceMap
        // instead of SharedPreferences.
        return tncTypeLabel(context, settings.get("vara_tnc_type"));
    }

    @Override public List getChannels(
            SharedPreferences sharedPreferences, Context context) {
        // Returns null rather than an empty list: a listener offers no channel choices.
        return null;
    }

    @Override public String describePeer(SessionChannelPair sessionChannel, Context context) {
        // Returns null: there is no peer description for a listener.
        return null;
    }
}
