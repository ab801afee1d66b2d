package app.vara;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.SessionBase;
import com.prisavia.service.VaraBaseSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p><b>Class Description:</b></P>
 *
 * <p>Represents the VARA TNC or radio hardware. At most one listener session and one
 * connected session may be attached to the hardware layer at the same time.</p>
 *
 * <p>VARA command and data streams are read in separate threads.</p>
 *
 */
public abstract class HardwareLayer {

    // matches the word CONNECTED, which is stripped from the response when a connection occurs
    private final static Pattern connectedPattern = Pattern.compile("CONNECTED", Pattern.CASE_INSENSITIVE);

    // this service is set in the constructor, but never changed afterwards
    private final WoADService service;
    // the settings are set in the constructor, but never changed afterwards
    private final PreferenceMap settings;

    private Thread commandThread;

    private Thread dataThread;

    private VaraBaseSession listenerSessionNullable;

    private VaraBaseSession connectedSessionNullable;

    /**
     * Used for registry prototypes: service and settings stay null, so anything that reads
     * getService() or getSettings() needs an instance made by newInstance().
     */
    HardwareLayer() {
        this.service = null;
        this.settings = null;
        this.commandThread = null;
        this.dataThread = null;
        this.listenerSessionNullable = null;
        this.connectedSessionNullable = null;
    }

    /**
     * Whether this hardware layer can be used; always true.
     */
    public static boolean isSupported(MainActivity activity, SessionConfig config) {
        // The activity and config are not consulted.
        return true;
    }

    /**
     * Open the connection to the TNC/radio using the parameters associated with the outgoing session.
     *
     * @param service - the service.
     * @param settings - the settings associated with the outgoing session
     * @see com.prisavia.woad.SessionConfig
     * @return - true if the connection was opened, false if not.
     */
    public abstract boolean openSession(
            WoADService service,
            /* @NonNull */ SessionConfig settings);

    /**
     * Write the connect command and any other data required to make the request to the TNC/Radio.
     *
     * @param session - the outgoing session requesting the connection be open
     * @param settings - the negotiated settings to be used for the connection
     */
    public abstract void sendConnect(
            VaraBaseSession session,
            /* @NonNull */ PreferenceMap settings);

    /**
     * Write the disconnect command and any other data required to close the connection.
     */
    public abstract void sendDisconnect();

    /**
     * Create a new instance of the hardware layer
     *
     * @param settings - the hardware layer settings.
     * @return - the new instance.
     */
    public abstract HardwareLayer newInstance(
            WoADService service,
            /* @NonNull */ PreferenceMap settings
    );


    /**
     * True if the hardware layer settings matches the provided settings
     *
     * @param settings - the settings to compare.
     * @return - true if layer may be re-used when opening a new session, false if not.
     */
    public abstract boolean matchesSettings(PreferenceMap settings);

    /**
     * Return the settings for this hardware layer in a human-friendly format.
     *
     * @return - the hardware layer settings in a human-friendly format
     */
    public abstract String describeSettings(
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ Context context);

    /**
     * Create the instance of the hardware layer preference fragment.
     *
     * @see SettingsPreferenceFragment
     * @return - the preference fragment instance.
     */
    public abstract SettingsPreferenceFragment createPreferences();

    /**
     * Migrate preferences for this layer, including any version changes.
     *
     * @param currentSettings - the current settings.
     * @param defaultSettings - the new settings.
     */
    public abstract void migratePreferences(
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ PreferenceMap defaultSettings,
            /* @NonNull */ Context context);

    /**
     * Return the user-friendly name of this layer
     *
     * @return - the user friendly name of this layer.
     */
    public abstract String getDisplayName(
            /* @NonNull */ Context context);

    /**
     * Return the type name of this layer
     *
     * @return - the type name.
     */
    public abstract String getTypeName();

    /**
     * Remove settings for this hardware layer
     *
     * @param preferencesEditor - the editor for settings.
     * @param currentSettings - the current setting.
     * @param defaultSettings - the default settings
     */
    public abstract void removePreferences(
            /* @NonNull */ SharedPreferences.Editor preferencesEditor,
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ PreferenceMap defaultSettings,
            /* @NonNull */ Context context);

    /**
     * Called by onSessionModeChanged once neither a listener nor a connected session is attached.
     */
    abstract protected void closeConnection(WoADService service);
    /**
     * Attach a session to this layer. False is returned if a session is already attached.
     *
     * @param session - the session to attach
     * @return - true if the session was attached, false if not
     */
    public boolean attachSession(
            VaraBaseSession session) {
        // The listener slot is only taken by a listener-mode session (HF or FM incoming) while it
        // is free, the mode onSessionModeChanged clears it by. An incoming session arriving while
        // a listener is attached falls through and takes the connected slot if that is empty.
        // Attaching a listener also sends "LISTEN ON\r".
        if (listenerSessionNullable == null
                && session.getSessionMode() == SessionBase.SessionMode.SESSION_MODE_LISTENER) {
            listenerSessionNullable = session;
            setListening(true);
            return true;
        } else if (connectedSessionNullable != null) {
            // The connected slot holds at most one session; a second one is refused, not queued.
            return false;
        } else {
            connectedSessionNullable = session;
            return true;
        }
    }

    /**
     * Called when a session releases this layer; the connection is closed once no
     * session is attached.
     *
     * @param sessionMode - the session mode
     */
    public void onSessionModeChanged(
            SessionBase.SessionMode sessionMode) {
        // Clearing the listener also sends "LISTEN OFF\r" before any close below, while the
        // connection is still open.
        if (sessionMode == SessionBase.SessionMode.SESSION_MODE_LISTENER)
        {
            listenerSessionNullable = null;
            setListening(false);
        }
        else if (sessionMode == SessionBase.SessionMode.SESSION_MODE_WINLINK_CLIENT ||
                sessionMode == SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT ||
                sessionMode == SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_SERVER
        ) {
            // Other modes clear neither slot but still reach the close check below.
            connectedSessionNullable = null;
        }
        // The layer is taken out of the active list before it is closed, so findActiveLayer cannot
        // hand this closing layer to a new session.
        if (listenerSessionNullable == null && connectedSessionNullable == null) {
            HardwareLayerRegistry.removeActiveLayer(this);
            closeConnection(WoADService.getInstance());
        }
    }

    void setCommandThread(final Thread commandThread) {
        this.commandThread = commandThread;
    }

    void setDataThread(final Thread dataThread) {
        this.dataThread = dataThread;
    }

    /**
     * End of either stream lets both attached sessions run their pending work; neither slot is
     * cleared here.
     */
    void onCommandStreamEnd() {
        releaseSessions();
    }

    void onDataStreamEnd() {
        releaseSessions();
    }

    WoADService getService() {
        return service;
    }

    PreferenceMap getSettings() {
        return settings;
    }

    protected HardwareLayer(
            WoADService service,
            PreferenceMap settings
    ) {
        this.service = service;
        this.settings = settings;
        this.commandThread = null;
        this.dataThread = null;
        this.listenerSessionNullable = null;
        this.connectedSessionNullable = null;
    }

    Thread getCommandThread() {
        return commandThread;
    }

    Thread getDataThread() {
        return dataThread;
    }

    /**
     * For example, true gives "LISTEN ON\r" and false gives "LISTEN OFF\r".
     */
    public void setListening(final boolean value) {
        final String turnListenOn = value ? "ON" : "OFF";
        final String listenCmd = String.format(Locale.US, "%1$s %2$s%3$s", "LISTEN", turnListenOn, "\r");
        sendCommand(listenCmd);
    }

    /**
     * Each response is shown under the connected session's name, else the listener's, else as
     * plain status.
     */
    void handleResponse(final String response) {
        if (connectedSessionNullable != null) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + CoordinateUtils.toHexDisplay(response), connectedSessionNullable.getSessionName());
        } else if (listenerSessionNullable != null) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + CoordinateUtils.toHexDisplay(response), listenerSessionNullable.getSessionName());
        } else {
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + CoordinateUtils.toHexDisplay(response));
        }

        // A response made only of spaces splits into zero parts, which is why the length is
        // checked before parts[0] is read.
        final String[] parts = response.split(" ");
        if (parts.length > 0) {
            // The keyword is matched case-insensitively, but parts[1] below is compared to "OFF"
            // exactly. Any other second word, including a lowercase "off", counts as on.
            switch (parts[0].toUpperCase()) {
                case "CONNECTED":
                    if (connectedSessionNullable != null) {
                        // Passes the response with its first "CONNECTED" removed, in any case, and
                        // then trimmed. For example, "CONNECTED A B" gives "A B".
                        connectedSessionNullable.connectedWith(connectedPattern.matcher(response).replaceFirst(Matcher.quoteReplacement("")).trim());
                        break;
                    } else if (listenerSessionNullable != null) {
                        listenerSessionNullable.connectedWith(connectedPattern.matcher(response).replaceFirst(Matcher.quoteReplacement("")).trim());
                        break;
                    }
                    break;
                case "DISCONNECTED":
                    if (connectedSessionNullable != null) {
                        connectedSessionNullable.disconnect();
                        break;
                    }
                    break;
                case "CANCELPENDING":
                    if (connectedSessionNullable != null) {
                        connectedSessionNullable.onStopping();
                        break;
                    }
                    break;
                case "BUSY":
                    if (connectedSessionNullable != null && parts.length > 1) {
                        if (parts[1].equals("OFF")) {
                            connectedSessionNullable.onLinkState(false);
                        } else {
                            connectedSessionNullable.onLinkState(true);
                        }
                    }
                    break;
                case "WRONG":
                    if (connectedSessionNullable != null) {
                        connectedSessionNullable.onLinkState(false);
                    }
                    break;
                case "OK":
                    if (connectedSessionNullable != null) {
                        connectedSessionNullable.onLinkState(true);
                    }
                    break;
                case "PENDING":
                    if (connectedSessionNullable != null) {
                        connectedSessionNullable.onStarting();
                    }
                    break;
                case "PTT":
                    if (connectedSessionNullable != null && parts.length > 1) {
                        if (parts[1].equals("OFF")) {
                            connectedSessionNullable.onBusyChange(false);
                        } else {
                            connectedSessionNullable.onBusyChange(true);
                        }
                    }
                    break;
                case "IAMALIVE":
                    if (connectedSessionNullable != null) {
                        // The keep-alive reaches the session's openTransport, which does nothing
                        // for VARA sessions (the layer holds the connection).
                        connectedSessionNullable.openTransport();
                    }
                    break;
                case "REGISTERED":
                    if (connectedSessionNullable != null && parts.length > 1) {
                        // Only the first word after REGISTERED is passed on; further words are
                        // dropped.
                        connectedSessionNullable.onStatusText(parts[1]);
                    }
                    break;
            }
        }
    }

    /**
     * Data arriving with no connected session is dropped; a listener never receives data.
     */
    void onData(final byte[] data) {
        if (connectedSessionNullable != null) {
            connectedSessionNullable.writePipe(data);
        }
    }

    boolean sendCommand(final String commandString) {
        // Bytes are encoded with the platform default charset. The command is only logged if the
        // write reports success.
        final boolean success = writeBytes(commandString.getBytes(), true);
        if (success) {
            final String dataOut = "\u2192     " + commandString;
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, dataOut);
        }
        return success;
    }

    public boolean sendData(final byte[] data) {
        return writeBytes(data, false);
    }

    abstract protected boolean writeBytes(final byte[] data,
                                          final boolean isCommand);

    /**
     * Runs on the reader thread that saw the end of its stream.
     */
    private void releaseSessions() {
        if (listenerSessionNullable != null) {
            listenerSessionNullable.processPending();
        }
        if (connectedSessionNullable != null) {
            connectedSessionNullable.processPending();
        }
    }
}
