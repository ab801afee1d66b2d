package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.protocol.ConnectionState;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import protocol.SessionProtocol;
import settings.telnet.P2pTelnetLocalSettings;

//------------------------------------------------------------------------------
// Telnet P2P user-defined IP endpoints
//------------------------------------------------------------------------------
public class TelnetP2pServer extends TelnetP2pSession implements SessionProtocol {

    // Listening server socket and the flag that stops the accept loop
    private ServerSocket serverSocket = null;
    /**
     * This flag is only ever set to true, so once the listener is stopped run() will not accept
     * again.
     */
    private boolean stopped = false;

    TelnetP2pServer() {}

    public TelnetP2pServer(final WoADService service, final MessageRepository repository, final SessionConfig sessionConfig) {
        super(service, repository, sessionConfig);
    }

    // Instantiate a session of this type
    @Override
    public TelnetP2pServer createSession(final WoADService service, final MessageRepository repository, final SessionConfig sessionConfig) {
        return new TelnetP2pServer(service, repository, sessionConfig);
    }

    // Has this session type been enabled by the user?
    @Override
    public boolean canStart(final MainActivity activity, final SessionConfig sessionConfig) { return true; }

    // Is the session actually connected to a remote station?
    @Override
    public boolean isConnectable() { return false; }

    // Does this protocol support sending and/or receiving sessions?
    @Override
    public boolean checkTncReady(final MainActivity activity, final SessionConfig sessionConfig) { return true; }
    // Outgoing and incoming are the two directions of TELNET_P2P in the session editor
    @Override
    public boolean supportsDirection() { return true; }
    @Override
    public boolean hasProtocolController() { return false; }
    // Automatically enable new sessions of this type?
    @Override
    public boolean isConfigured() { return false; }
    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity mainActivity, final SessionConfig sessionConfig, final int requestId) { return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE; }

    // Status messages and UI prompts
    @Override
    public void updateStatus(final ConnectionState connectionState, final Context serviceContext) {
        // The state argument is ignored and the label always shows the server status text. Without
        // a context nothing changes.
        if (serviceContext != null) {
            final String statusString = serviceContext.getString(R.string.telnet_p2p_status_server);
            WoADService.setSessionLabel(getChannelState(), statusString);
        }
    }

    // Names and defaults
    @Override
    public String getValue() { return getProtocolName() + "_INCOMING"; }
    @Override
    public String getDisplayName(final Context context) { return context.getString(R.string.ax25_udp_local_value); }
    @Override
    public String describePeer(final SessionChannelPair channels, final Context context) { return null; }
    @Override
    public List getChannels(final SharedPreferences sharedPreferences, final Context context) { return null; }

    @Override
    public String describeSettings(final PreferenceMap p, final Context context) {
        return formatAddress(context,
                p.get("p2p_telnet_local_address"),
                p.get("p2p_telnet_local_port"));
    }
    @Override
    public String getSummary(final SharedPreferences p, final Context context) {
        return formatAddress(context,
                p.getString("p2p_telnet_local_address", ""),
                p.getString("p2p_telnet_local_port", ""));
    }
    private static String formatAddress(final Context ignoredContext, final String address, final String port) {
        return String.format("%1$s:%2$s", address, port);
    }
    // Set default preferences and reset defaults
    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences defaultValues, final PreferenceMap currentValues, final Context context) {
        // Both saveSettings and loadSettings give port 8774. An empty password or an empty
        // restrict_to lets TelnetP2pConnection accept any login line and any peer.
        currentValues.putString(editor, "p2p_telnet_local_port", Integer.toString(8774));
        currentValues.putString(editor, "p2p_telnet_local_address", "");
        currentValues.putString(editor, "p2p_telnet_local_password", "");
        currentValues.putString(editor, "p2p_telnet_restrict_to", "");
    }
    // Save session-specific settings
    @Override
    public void restoreFromBundle(final SharedPreferences.Editor editor, final Bundle args) {}

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() { return new P2pTelnetLocalSettings(); }

    @Override
    public void loadSettings(final SharedPreferences sharedPreferences, final PreferenceMap defaultValues, final Context context) {
        defaultValues.put("TELNET_P2P_INCOMING_VERSION", "1"); // Internal version
        defaultValues.loadString(sharedPreferences, "p2p_telnet_local_port", Integer.toString(8774));
        defaultValues.loadString(sharedPreferences, "p2p_telnet_local_address", "");
        defaultValues.loadString(sharedPreferences, "p2p_telnet_local_password", "");
        defaultValues.loadString(sharedPreferences, "p2p_telnet_restrict_to", "");
    }

    @Override
    public void closeTransport() {
        // This does nothing until run() has bound the socket. The flag is set before close so the
        // loop does not wait for another client. Closing makes a blocked accept() throw, which
        // ends run() through its finally block.
        if (serverSocket != null) {
            stopped = true;
            try {
                serverSocket.close();
            } catch (IOException ignore) {}
        }
    }

    // Nothing to do here; the server socket is opened in run()
    @Override
    public boolean startSession(final Context context) { return true; }
    /**
     * Any pending request shuts the listener down and reports success.
     */
    @Override
    public boolean processPending() {
        closeTransport();
        return true;
    }

    @Override
    public void run() {
        try {
            // The loopback fallback applies only when the key is absent. The listener is then
            // reachable from this device only.
            final String serverAddress = getChannelState().settings.getString("p2p_telnet_local_address", "127.0.0.1");
            // Default port if not provided or out of range
            int port = getChannelState().settings.getInt("p2p_telnet_local_port", 8774);
            if (port < 0 || port > 65_535) {
                port = 8774;
            }
            // Bind to the configured address with a backlog of 50 pending connections
            final InetAddress serverInetAddress = InetAddress.getByName(serverAddress);
            if (serverInetAddress != null) {
                serverSocket = new ServerSocket(port, 50, serverInetAddress);
            } else {
                serverSocket = new ServerSocket(port, 50);
            }
            // The socket is bound and ready
            updateStatus(ConnectionState.CONNECTED, getService());
            while (!stopped) {
                Socket socket = serverSocket.accept();
                // Each connection gets its own SessionConfig because the TelnetP2pConnection
                // constructor rewrites rowId, state, protocol, enabled and name.
                final SessionConfig sessionConfig = new SessionConfig(getChannelState());
                // Create a session for the accepted connection
                final SessionBase session = new TelnetP2pConnection(socket,
                        getService(),
                        getServiceContext(),
                        sessionConfig);
                // Register the session
                WoADService.getSessionManager().registerSession(session.getChannelState(), session, WoADService.getInstance());
                // Outer thread so we don't hold up this loop
                final Thread thread = new Thread(session);
                // There is one thread per accepted client, named after the peer, e.g.
                // WoAD_TELNET_P2P_SERVER_192.0.2.5.
                thread.setName("WoAD_TELNET_P2P_SERVER_" + socket.getInetAddress().getHostAddress());
                thread.start();
            }
        } catch (IOException ignoredIO) {
            // Server socket closed or failed
        } finally {
            // This runs on bind failure, on close and on any other IOException from accept.
            onSessionEnd();
        }
    }

}
