package app.alravex;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.R;

/**
 * Hardware layer for ARQ operation; configures the TNC once the connection is open.
 */
public abstract class ArqHardwareLayer extends HardwareLayer {

    /**
     * Create a ArqHardwareLayer with no session.
     */
    ArqHardwareLayer() {}

    /**
     * Create a ArqHardwareLayer object.
     *
     * @param newSession  - The TORSAVO session to connect through the hardware.
     * @param service     - The WoADService that should receive the callbacks.
     * @param preferences - The Preferences governing the operation.
     */
    protected ArqHardwareLayer(TorsavoSession newSession, WoADService service, PreferenceMap preferences) {
        super(newSession, service, preferences);
    }

    /**
     * Open sockets as necessary.
     *
     * @param service  - The WoADService for callbacks.
     * @param sessionConfig - The SessionConfig to use.
     * @return TRUE on success, FALSE otherwise.
     */
    abstract boolean openSockets(WoADService service, SessionConfig sessionConfig);

    /**
     * Start the reader threads for the command and data channels.
     * @param sessionConfig - The SessionConfig to use.
     */
    public abstract void startReaders(SessionConfig sessionConfig);

    /**
     * Prepare for operation after the readers are started.
     */
    public abstract void prepare();

    /**
     * Send an ARQCALL request to the TORSAVO TNC.
     *
     * @param preferences - The Preferences to use.
     */
    @Override
    public void sendConnectRequest(PreferenceMap preferences) {
        // The address and SSID are read from the preferences argument, while repeats come from
        // getSettings(); the two maps may differ.
        String rmsAddress = preferences.getString("torsavo1_rms_address", "");
        String rmsSsid = preferences.getString("torsavo1_rms_ssid", "");
        int ssid = 0;
        try {
            // A blank or non-numeric SSID leaves ssid at 0.
            ssid = Integer.parseInt(rmsSsid);
        } catch (NumberFormatException nfe) {
            // Not a number; no SSID is appended
        }
        // Only SSIDs 1 to 15 are appended, so SSID "7" gives address-7. Zero, negative and
        // out-of-range values leave the address bare.
        if (ssid > 0 && ssid <= 15)
            rmsAddress = rmsAddress + "-" + ssid;

        String repeats = getSettings().getString("torsavo1_arq_connect_request_repeats",
                WoADService.getInstance().getString(R.string.torsavo1_default_arq_connect_request_repeats));

        sendCommand("ARQCALL " + rmsAddress + " " + repeats);
    }

    /**
     * Send a DISCONNECT request to the TORSAVO TNC.
     */
    @Override
    public void sendDisconnect() {
        sendCommand("DISCONNECT");
    }

    /**
     * Connect and commit ARQ settings.
     *
     * @param service       - The WoADService to use.
     * @param sessionConfig - The SessionConfig to use.
     * @return TRUE on success, FALSE otherwise.
     */
    @Override
    public boolean connect(WoADService service, SessionConfig sessionConfig) {
        // If the sockets fail, nothing is configured and false is returned.
        boolean success = openSockets(service, sessionConfig);
        // If we have the sockets set, then configure the TNC.
        if (success) {
            // Callsign and grid square come from the app-wide default SharedPreferences, not from
            // the session's PreferenceMap.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getService());

            // The protocol mode setting is read, but ARQ is always sent below
            getSettings().getString("torsavo1_protocol_mode", "ARQ");

            //GET THE INITIAL INFO FROM OUR SETTINGS
            String myCallSign = sharedPreferences.getString("callsign", "");
            String gridSquare = sharedPreferences.getString("grid_square", "");

            // Start the reader threads for the command and data interfaces
            startReaders(sessionConfig);

            // Set TNC options
            handleCommandPair("TORSAVO", "cmd: ");
            // Results are ignored; the base implementation returns false.
            handleCommandPair("JHOST4", " ");

            // The readers are already running before prepare() and the first command, so the TNC's
            // replies are consumed from the start.
            prepare();

            // These are the commands we send to the TNC every time we open a new connection

            sendCommand("INITIALIZE"); // Clear everything to a known state

            // Configure local station
            sendCommand("MYCALL " + myCallSign); // This is essential
            // GRIDSQUARE is sent only when the value is not blank.
            if (!gridSquare.trim().isEmpty()) // This is technically optional
                sendCommand("GRIDSQUARE " + gridSquare);

            // Configure modem
            sendCommand("DRIVELEVEL " + getSettings().getString("torsavo1_drive_level", service.getString(R.string.torsavo1_default_drive_level)));
            // TXLEVEL is sent only when enabled; otherwise the TNC keeps its own level.
            if (getSettings().getBoolean("torsavo1_tx_level_enable", false))
                sendCommand("TXLEVEL " + getSettings().getString("torsavo1_tx_level", service.getString(R.string.torsavo1_default_tx_level)));
            sendCommand("SQUELCH " + getSettings().getString("torsavo1_squelch", service.getString(R.string.torsavo1_default_squelch)));
            sendCommand("BUSYDET " + getSettings().getString("torsavo1_busy_detection", service.getString(R.string.torsavo1_default_busy_detection)));

            // Configure the transmission parameters
            sendCommand("TUNERANGE " + getSettings().getString("torsavo1_tuning_range", service.getString(R.string.torsavo1_default_tuning_range)));
            sendCommand("LEADER " + getSettings().getString("torsavo1_leader_length", service.getString(R.string.torsavo1_default_leader_length)));
            sendCommand("TRAILER " + getSettings().getString("torsavo1_trailer_length", service.getString(R.string.torsavo1_default_trailer_length)));

            // ARQ is always sent, whatever the protocol mode setting says.
            sendCommand("PROTOCOLMODE ARQ");
            // The bandwidth and the bandwidth mode are joined with no separator.
            sendCommand("ARQBW " + getSettings().getString("torsavo1_arq_bandwidth", service.getString(R.string.torsavo1_default_arq_bandwidth)) + getSettings().getString("torsavo1_arq_bandwidth_mode", service.getString(R.string.torsavo1_default_arq_bandwidth_mode)));
            sendCommand("ARQTIMEOUT " + getSettings().getString("torsavo1_arq_timeout_seconds", service.getString(R.string.torsavo1_default_arq_timeout_seconds)));
            sendCommand("AUTOBREAK TRUE");

            // Send CWID setting
            if (getSettings().getBoolean("torsavo1_cwid_enable", false))
                sendCommand("CWID TRUE");
            else
                sendCommand("CWID FALSE");

            // Turn on CODEC
            sendCommand("CODEC TRUE");
        }
        // True whenever the sockets opened, even if individual commands failed; their results are
        // ignored.
        return success;
    }

}
