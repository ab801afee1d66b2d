package app.alravex;

import android.content.Context;
import android.content.SharedPreferences;

import app.torsavo.TcpIpSettingsFragment;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;
import com.prisavia.woad.R;

/**
 * Hardware layer that talks to an TORSAVO TNC over TCPIP command and data sockets.
 */
public class TcpipHardwareLayer extends ArqHardwareLayer {
    /**
     * All four are null until openSockets() succeeds.
     */
    private Socket commandSocket = null;
    private Socket dataSocket = null;
    private OutputStream commandStream = null;
    private OutputStream dataStream = null;

    /**
     * Create a TcpipHardwareLayer with no session.
     */
    TcpipHardwareLayer() {}

    /**
     * Get an integer for a port number. The key is found in the PreferenceMap settings.
     * @param key - The key for the port to get.
     * @param defaultPort - A default port value.
     * @return The port number or the default if not set or out of range.
     */
    private int getPortSetting(String key, int defaultPort) {
        // A missing, blank or non-numeric value, or one outside 0 to 65535, gives defaultPort.
        String portString = getSettings().getString(key, "");
        if (portString != null) {
            if (!portString.trim().isEmpty()) {
                try {
                    int port = Integer.parseInt(portString.trim());
                    if (port < 0 || port > 65535)
                        return defaultPort;
                    else
                        return port;
                } catch (NumberFormatException e) {
                    return defaultPort;
                }
            }
        }
        return defaultPort;
    }

    /**
     * Close the sockets opened by openSockets.
     */
    @Override
    public void closeConnection(WoADService service) {
        if (commandSocket != null) {
            try {
                // Written directly, with the same carriage return sendCommand adds, so it is not
                // logged. Write errors are ignored so the socket is still closed.
                commandStream.write("CODEC FALSE\r".getBytes());
                commandStream.flush();
            } catch (IOException e) {
                // Ignored while closing
            }
            try {
                commandSocket.close();
            } catch (IOException e) {
                // Ignored while closing
            }
        }
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (IOException e) {
                // Ignored while closing
            }
        }
    }

    /**
     * Open the TCPIP command and data sockets.
     * @param service  - The WoADService to use.
     * @param sessionConfig - The SessionConfig to use.
     * @return TRUE if both sockets are connected, FALSE otherwise.
     */
    @Override
    public boolean openSockets(WoADService service, SessionConfig sessionConfig) {
        SocketFactory socketFactory = SocketFactory.getDefault();
        String tcpipAddress = getSettings().getString("torsavo1_tcpip_address", "127.0.0.1");
        // 8515 and 8516 apply when the stored value is missing, blank, not a number or out of range.
        int cmdPort = getPortSetting ("torsavo1_tcpip_command_port", 8515);
        int dataPort = getPortSetting ("torsavo1_tcpip_data_port", 8516);
        try {
            commandSocket = socketFactory.createSocket();
            // Each socket gets a 5000 ms read timeout and a 5000 ms connect timeout.
            commandSocket.setSoTimeout(5000);
            commandSocket.connect(new InetSocketAddress(tcpipAddress, cmdPort), 5000);
            commandStream = commandSocket.getOutputStream();

            // The data socket connects only after the command socket has connected.
            dataSocket = socketFactory.createSocket();
            dataSocket.setSoTimeout(5000);
            dataSocket.connect(new InetSocketAddress(tcpipAddress, dataPort), 5000);
            dataStream = dataSocket.getOutputStream();
        }
        catch (IOException ioEx) {
            // The message carries the address, both ports and the exception text, and is posted
            // under the session config name.
            String msg = WoADService.getInstance().getString(R.string.socket_noconnect_error,
                    tcpipAddress, Integer.valueOf(cmdPort), Integer.valueOf(dataPort),
                    ioEx.getMessage());
            WoADService.postSessionNotification(WoADService.getInstance(),
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    msg, sessionConfig.getName(), R.string.socket_noconnect_error);
            // A socket that did connect is closed, so a failed open holds no connection.
            for (Socket socket : new Socket[] {commandSocket, dataSocket}) {
                try {
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    // Ignored while closing
                }
            }
            commandStream = null;
            dataStream = null;
            commandSocket = null;
            dataSocket = null;
            return false;
        }
        // Send small packets without delay
        try {
            // Disables Nagle so short command lines go out at once. A failure here is ignored and
            // the connection still counts as open.
            commandSocket.setTcpNoDelay(true);
            dataSocket.setTcpNoDelay(true);
        } catch (SocketException e) {
            // TcpNoDelay is optional
        }
        return true;
    }

    /**
     * Start the reader threads.
     * @param sessionConfig - The SessionConfig to use.
     */
    @Override
    public void startReaders(SessionConfig sessionConfig) {
        // Each reader gets its socket and this layer. The threads are named so they can be told
        // apart.
        SocketLineReader commander = new SocketLineReader(commandSocket,this);
        SocketDataReader datar = new SocketDataReader(dataSocket,this);
        setCommandThread(new Thread(commander));
        getCommandThread().setName("WoAD_TORSAVO1_HARDWARE_LAYER_TCPIP_READER_COMMAND");
        getCommandThread().start();
        setDataThread(new Thread(datar));
        getDataThread().setName("WoAD_TORSAVO1_HARDWARE_LAYER_TCPIP_READER_DATA");
        getDataThread().start();
    }

    @Override
    public void prepare() {
        // Prepare is a no-op for TCPIP
    }

    /**
     * Create a TCPIP hardware object.
     *
     * @param newSession  - The TORSAVO session to connect through the hardware.
     * @param service     - The WoADService to use.
     * @param preferences - The Preferences to use.
     */
    private TcpipHardwareLayer(TorsavoSession newSession, WoADService service, PreferenceMap preferences) {
        // Common initialization for super class
        super(newSession, service, preferences);
    }

    /**
     * Create a TcpipHardwareLayer specific object based on a HardwareLayer sample.
     *
     * @param session          - The session.
     * @param service          - The WoADService.
     * @param preferences - The PreferenceMap.
     * @return The TcpipHardwareLayer.
     */
    @Override
    public HardwareLayer createFor(
            TorsavoSession session, WoADService service, PreferenceMap preferences) {
        // Called on a sample instance; returns a new layer bound to the session.
        return new TcpipHardwareLayer(session, service, preferences);
    }

    /**
     * Test the settings in the given PreferenceMap to see if this TcpipHardwareLayer can be
     * re-used. The address and command port must match.
     *
     * @param preferences - The Preferences to use for comparison.
     * @return TRUE if the settings map to the same hardware, FALSE otherwise.
     */
    @Override
    public boolean matchesSettings(PreferenceMap preferences) {
        // Compares only the address and command port, as text, so a different data port still
        // matches. A key missing from both maps reads as "" and matches.
        return preferences.getString("torsavo1_tcpip_address", "")
                .equals(getSettings().getString("torsavo1_tcpip_address", ""))
                && preferences.getString("torsavo1_tcpip_command_port", "")
                .equals(getSettings().getString("torsavo1_tcpip_command_port", ""));
    }

    /**
     * Format the predefined Preferences into a one line description of the hardware, as
     * address:commandPort,dataPort.
     *
     * @param preferences - The SharedPreferences to use.
     * @param context     - The Context to use.
     * @return The formatted string.
     */
    @Override
    public String describeSettings(SharedPreferences preferences, Context context) {
        return String.format("%1$s:%2$s,%3$s",
                preferences.getString("torsavo1_tcpip_address", ""),
                preferences.getString("torsavo1_tcpip_command_port", ""),
                preferences.getString("torsavo1_tcpip_data_port", ""));
    }

    /**
     * Create a TcpIpSettingsFragment for the hardware type of this TcpipHardwareLayer.
     *
     * @return The TcpIpSettingsFragment.
     */
    @Override
    public SettingsPreferenceFragment createSettingsFragment() {
        return new TcpIpSettingsFragment();
    }

    /**
     * Copy the TCPIP connection settings from SharedPreferences into the PreferenceMap.
     *
     * @param preferences - The SharedPreferences to use
     * @param root        - The Preferences to which to save the settings.
     * @param context     - The Context to use.
     */
    @Override
    public void migrateSettings(
            SharedPreferences preferences, PreferenceMap root, Context context) {
        // The version marker is written before the three values.
        root.put("TORSAVO1_TCPIP_VERSION", "1");
        root.loadString(preferences, "torsavo1_tcpip_address", "");
        root.loadString(preferences, "torsavo1_tcpip_command_port", "");
        root.loadString(preferences, "torsavo1_tcpip_data_port", "");
    }

    /**
     * Get the label to use when displaying to the user.
     * @param context - The Context to use for resources.
     * @return The label.
     */
    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.torsavo_socket_settings_title);
    }

    /**
     * Get the transport identifier for this HardwareLayer.
     *
     * @return The transport identifier.
     */
    @Override
    public String getTransportId() {
        return "TCPIP";
    }

    /**
     * Remove the settings that apply specifically to this TcpipHardwareLayer.
     *
     * @param editor      - The SharedPreferences.Editor to use.
     * @param preferences - The SharedPreferences to use.
     * @param root        - The root settings.
     * @param context     - The Context to use.
     */
    @Override
    public void removeSettings(SharedPreferences.Editor editor,
                               SharedPreferences preferences,
                               PreferenceMap root,
                               Context context) {
        // Settings are removed by writing empty strings through root.
        root.putString(editor, "torsavo1_tcpip_address", "");
        root.putString(editor, "torsavo1_tcpip_command_port", "");
        root.putString(editor, "torsavo1_tcpip_data_port", "");
    }

    /**
     * Write raw bytes to the TCPIP command or data socket.
     *
     * @param data - The bytes to write.
     * @param isCommand - TRUE for the command socket, FALSE for the data socket.
     */
    @Override
    public boolean writeRaw(byte[] data, boolean isCommand) {
        try {
            // Any IOException becomes false, and sendCommand then skips its status log.
            if (isCommand)
                commandStream.write(data);
            else
                dataStream.write(data);

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Send a command to the TCPIP command socket, terminated with a carriage return.
     * @param command - The command to send.
     */
    @Override
    boolean sendCommand(String command) {
        // The carriage return is added before the base class writes; the base trims it off for the
        // log line.
        return super.sendCommand(command + "\r");
    }

}
