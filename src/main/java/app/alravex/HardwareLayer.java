package app.alravex;

import android.content.Context;
import android.content.SharedPreferences;

import app.tnc.TorsavoState;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.SessionBase;
import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.util.Arrays;

/**
 * The hardware layer abstracts the communication between the software and the TORSAVO hardware.
 * Subclasses implement a specific transport, such as TCPIP.
 */
public abstract class HardwareLayer {

    /* The service and settings are fixed for the life of the object. */
    private final WoADService service;
    private final PreferenceMap settings;

    /* Reader threads and the sessions attached to this hardware layer. When no session remains
       attached, the layer is released and its connection closed. */
    private Thread commandThread;
    private Thread dataThread;
    private Thread listenerThread;
    /**
     * At most one listener session and one other session are attached at a time. The constructor
     * or attachSession fills them, and onSessionModeChanged clears them.
     */
    private TorsavoSession listenerSession;
    private TorsavoSession session;

    /**
     * Create a HardwareLayer with no service, settings or session.
     */
    HardwareLayer() {
        // Sample instance with no session attached. getService and getSettings return null on it,
        // and createFor builds the working layer.
        this.service = null;
        this.settings = null;
        this.commandThread = null;
        this.dataThread = null;
        this.listenerThread = null;
        this.listenerSession = null;
        this.session = null;
    }

    /**
     * Set the thread for command and status I/O.
     * @param commandThread - The thread for command and status I/O.
     */
    void setCommandThread(Thread commandThread) {
        this.commandThread = commandThread;
    }

    /**
     * Get the thread for command and status I/O.
     * @return The thread for command and status I/O.
     */
    Thread getCommandThread() {
        return commandThread;
    }

    /**
     * Set the thread for data I/O.
     * @param dataThread - The thread for data I/O.
     */
    void setDataThread(Thread dataThread) {
        this.dataThread = dataThread;
    }

    /**
     * Get the thread for data I/O.
     * @return The thread for data I/O.
     */
    Thread getDataThread() {
        return dataThread;
    }

    /**
     * Set the thread that manages a listening session.
     * @param listenerThread - The thread for the listener side TRAFFIC.
     */
    void setListenerThread(Thread listenerThread) {
        this.listenerThread = listenerThread;
    }

    /**
     * Get the thread that manages a listening session.
     * @return The thread for the listener session.
     */
    Thread getListenerThread() {
        return listenerThread;
    }

    /**
     * Static method to determine if the hardware layer is available.
     *
     * @param activity            - The MainActivity to use.
     * @param sessionConfig       - The SessionConfig to use.
     * @return TRUE if available, FALSE otherwise.
     */
    public static boolean isAvailable(MainActivity activity, SessionConfig sessionConfig) {
        // Returns true for any arguments.
        return true;
    }

    /**
     * Get a reference to the WoADService.
     * @return The reference to the WoADService.
     */
    WoADService getService() {
        return service;
    }

    /**
     * Get a reference to the PreferenceMap.
     * @return The reference to the PreferenceMap.
     */
    PreferenceMap getSettings() {
        return settings;
    }

    /**
     * Create a specific HardwareLayer implementation based on a HardwareLayer sample.
     * @param session          - The session.
     * @param service          - The WoADService.
     * @param preferences - The PreferenceMap.
     * @return The specific HardwareLayer.
     */
    public abstract HardwareLayer createFor(TorsavoSession session,
                                            WoADService service,
                                            PreferenceMap preferences);

    /**
     * Test the settings in the given PreferenceMap to see if this HardwareLayer can be
     * re-used, so that a second hardware connection isn't needed.
     * @param preferences - The Preferences to use for comparison.
     * @return TRUE if the settings map to the same hardware, FALSE otherwise.
     */
    public abstract boolean matchesSettings(PreferenceMap preferences);

    /**
     * Format the predefined Preferences into a one line description of the hardware.
     * @param preferences - The SharedPreferences to use.
     * @param context     - The Context to use.
     * @return The formatted string.
     */
    public abstract String describeSettings(SharedPreferences preferences, Context context);

    /**
     * Create a SettingsFragment for the hardware type of this HardwareLayer.
     * @return The SettingsFragment.
     */
    public abstract SettingsPreferenceFragment createSettingsFragment();

    /**
     * Copy the connection settings of this hardware layer from SharedPreferences into the
     * PreferenceMap.
     *
     * @param preferences - The SharedPreferences to use
     * @param root        - The Preferences to which to save the settings.
     * @param context     - The Context to use.
     */
    public abstract void migrateSettings(SharedPreferences preferences,
                                         PreferenceMap root,
                                         Context context);

    /**
     * Get the label to use when displaying to the user.
     * @param context - The Context to use for resources.
     * @return The label.
     */
    public abstract String getLabel(Context context);

    /**
     * Get the transport identifier for this HardwareLayer.
     * @return The transport identifier.
     */
    public abstract String getTransportId();

    /**
     * Remove the settings that apply specifically to this HardwareLayer.
     * @param editor      - The SharedPreferences.Editor to use.
     * @param preferences - The SharedPreferences to use.
     * @param root        - The root settings.
     * @param context     - The Context to use.
     */
    public abstract void removeSettings(SharedPreferences.Editor editor,
                                        SharedPreferences preferences,
                                        PreferenceMap root,
                                        Context context);

    /**
     * Send a connect request to the TORSAVO TNC.
     * @param preferences - The Preferences to use.
     */
    public abstract void sendConnectRequest(PreferenceMap preferences);

    /**
     * Send a disconnect request to the TORSAVO TNC.
     */
    public abstract void sendDisconnect();

    /**
     * The overridden method should open any sockets or ports or anything else needed to interact
     * with the actual data source. To write something after connection, use the sendCommand or
     * sendData methods.
     * @param service       - The WoADService to send status results to.
     * @param sessionConfig - The SessionConfig to use.
     * @return TRUE if the connection was established, FALSE otherwise.
     */
    public abstract boolean connect(WoADService service, SessionConfig sessionConfig);

    /**
     * Close the connection opened by connect.
     * @param service - The current TORSAVO session service.
     */
    protected abstract void closeConnection(WoADService service);

    /**
     * The overridden method should write the bytes exactly as given without modification.
     * @param command   - The raw bytes to write.
     * @param isCommand - TRUE to write to the command channel, FALSE to write to the data channel.
     * @return TRUE on success, FALSE otherwise.
     */
    protected abstract boolean writeRaw(byte[] command, boolean isCommand);

    /**
     * Create a HardwareLayer object.
     * @param newSession - The TORSAVO session to connect through the hardware.
     * @param service         - The WoADService that should receive the callbacks.
     * @param preferences     - The Preferences governing the operation.
     */
    protected HardwareLayer(TorsavoSession newSession, WoADService service, PreferenceMap preferences) {
        this.service = service;
        this.settings = preferences;
        this.commandThread = null;
        this.dataThread = null;
        this.listenerThread = null;
        this.listenerSession = null;
        this.session = null;
        // A listener-mode session goes into listenerSession; every other mode goes into session.
        if (newSession.getSessionMode() == SessionBase.SessionMode.SESSION_MODE_LISTENER)
            this.listenerSession = newSession;
        else
            this.session = newSession;
    }

    /**
     * Handle a command pair.
     * @param command1 - The first command parameter.
     * @param command2 - The second command parameter.
     * @return TRUE on success, FALSE otherwise.
     */
    boolean handleCommandPair(String command1, String command2) {
        // By default this reports failure. connect() ignores the result.
        return false;
    }

    /**
     * Handle a text line. Each line is a string sent by the TNC (using the control channel).
     * @param textLine - The status line.
     */
    void handleStatusLine(String textLine) {
        // Null or empty lines are dropped without being logged.
        if (textLine == null || textLine.isEmpty())
            return;

        // Log the received line
        if (this.session != null)
            // If there is a session name to use
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "← " + CoordinateUtils.toHexDisplay(textLine),
                    this.session.getSessionName());
        else
            // Otherwise, if there is a listener session
            if (this.listenerSession != null)
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "← " + CoordinateUtils.toHexDisplay(textLine),
                    this.listenerSession.getSessionName());
        else
            //  Finally, don't specify a session name
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "← " + CoordinateUtils.toHexDisplay(textLine));

        // Input peak lines stop here, after they have been logged.
        if (textLine.startsWith("INPUTPEAKS")) {
            // Input peak reports are only logged
            return;
        }

        // A new disconnected state is passed to the session
        if (textLine.startsWith("NEWSTATE")) {

            // Only the second space-separated token is compared. Other new states are ignored, and
            // the listener session is never disconnected here.
            String[] tokens = textLine.split(" ");

            // Did we parse the Newstate token and a value?
            if (tokens.length > 1) {

                if (tokens[1].equals(TorsavoState.TORSAVO_STATE_DISC.getText())) {

                    // Notify the specified session that it has been disconnected
                    if (null != session) {
                        session.disconnect();
                    }
                }
            }

        } else if (textLine.startsWith("STATUS")) {
            // Status lines reach only the client session and are dropped when only a listener is
            // attached.
            if (session != null)
                session.handleStatus(textLine);

        } else if (textLine.startsWith("CONNECTED ")) {
            // The prefix includes a trailing space. The client session takes precedence over the
            // listener.
            if (session != null)
                // Pass through the CONNECTED string
                session.handleText(textLine);
            else if (listenerSession != null)
                listenerSession.handleText(textLine);
        }
    }

    /**
     * Handle a frame of return data (not text).
     * @param data - The data frame.
     */
    void handleFrame(byte[] data) {
        // Frame layout: a two-byte big-endian length, a three-byte type, then the payload. The
        // length counts every byte after itself, so a 10-byte frame must start with 0x00 0x08.
        // Frames of five bytes or fewer, or with a mismatched length, are dropped without notice.
        if (data.length > 5) {
            // Decoded with the platform default charset and compared as text.
            String ty = new String(Arrays.copyOfRange(data, 2, 5));
            int i = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            if (i == data.length - 2) {
                if (ty.equals("ARQ") || ty.equals("FEC")) {
                    // Only send data frames when we have a session
                    if (session != null) {
                        // The payload starts at byte 5. ARQ and FEC data goes only to the client
                        // session, never to the listener.
                        session.writePipe(Arrays.copyOfRange(data, 5, data.length));
                    }
                } else if (ty.equals("ERR")) {
                    // These are strings; the session knows how to handle it
                    if (session != null)
                        session.reportError(new String(Arrays.copyOfRange(data, 5, data.length)));
                    else if (listenerSession != null)
                        listenerSession.reportError(new String(Arrays.copyOfRange(data, 5, data.length)));
                }
            }
        }
    }

    /**
     * Handle an SessionBase changing mode.
     * @param newSessionMode - The new SessionBase mode.
     */
    public void onSessionModeChanged(SessionBase.SessionMode newSessionMode) {
        // The argument selects which slot to clear: LISTENER clears listenerSession, and the three
        // client and server modes clear session. Any other mode clears neither, but still releases
        // the layer if both slots are already empty.
        if (newSessionMode == SessionBase.SessionMode.SESSION_MODE_LISTENER)
            this.listenerSession = null;
        else if (newSessionMode == SessionBase.SessionMode.SESSION_MODE_WINLINK_CLIENT
                || newSessionMode == SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT
                || newSessionMode == SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_SERVER)
            this.session = null;
        // If we have no more sessions, we need to release the HardwareLayer
        if (this.listenerSession == null && this.session == null) {
            // Remove this from the TransportRegistry list
            TransportRegistry.release(this);
            // Close the connection
            closeConnection(WoADService.getInstance());
        }
    }

    /**
     * Send a command to the TORSAVO TNC. Subclasses may add the line termination they need.
     * @param command - The command to send, WITHOUT LINE TERMINATION.
     * @return TRUE on success, FALSE otherwise.
     */
    boolean sendCommand(String command) {
        // The bytes use the platform default charset. The status is logged only when the write
        // succeeds. trim() removes any terminator a subclass appended.
        boolean success = writeRaw(command.getBytes(), true);

        if (success)
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "→     " + command.trim());
        return success;
    }

    /**
     * Send data to the TORSAVO TNC.
     * @param data - The data to send.
     * @return TRUE on success, FALSE otherwise.
     */
    public boolean sendData(byte[] data) {
        // Create a new array with space to prepend the length
        byte[] data2 = new byte[data.length + 2];

        // Prepend the two byte length
        data2[0] = (byte) ((data.length >> 8) & 0xFF);
        // Big-endian two-byte length, so 300 bytes gives 0x01 0x2C. Lengths above 65535 lose their
        // high bits.
        data2[1] = (byte) (data.length & 0xFF);

        System.arraycopy(data, 0, data2, 2, data.length);
        return writeRaw(data2, false);
    }

    /**
     * Attach a session so this HardwareLayer can deliver data to the given session.
     * @param newSession - The session to attach.
     * @return TRUE on success, FALSE otherwise.
     */
    public boolean attachSession(TorsavoSession newSession) {
        // Are we already listening?
        if (this.listenerSession == null
                && newSession.getSessionMode() == SessionBase.SessionMode.SESSION_MODE_LISTENER) {
            // The listener slot is used only when it is empty. Any other session, including a
            // second listener, takes the session slot if that is free.
            this.listenerSession = newSession;
        } else if (this.session == null) {
            this.session = newSession;
        } else {
            // A client or server session is already attached
            return false;
        }
        // On false, nothing has changed.
        return true;
    }

}
