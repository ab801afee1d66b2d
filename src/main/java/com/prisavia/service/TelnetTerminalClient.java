package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import protocol.SessionProtocol;
import settings.telnet.TerminalTelnetSettings;

/**
 *
 * Direct telnet socket connection to a Winlink CMS, optionally over SSL.
 */
public final class TelnetTerminalClient extends SocketSession implements SessionProtocol {

    // Separate reference to the socket so that closeTransport() can close it.
    private Socket socket2 = null;

    TelnetTerminalClient() { }

    TelnetTerminalClient(final WoADService inService, final MessageRepository inMessageRepo, final SessionConfig sessionConfig) {
        super(inService, inMessageRepo, sessionConfig);
        setSessionMode(SessionMode.SESSION_MODE_WINLINK_CLIENT);
    }

    @Override
    public boolean canStart(final MainActivity mainActivity, final SessionConfig sessionConfig) { return true; }

    // Is the session actually connected to a remote station?
    @Override
    public boolean isConnectable() { return false; }

    // Does this protocol support sending and/or receiving sessions?
    @Override
    public boolean checkTncReady(final MainActivity activity, final SessionConfig sessionConfig) { return true; }
    // This protocol communicates by opening a socket, not the Android or USB permissions
    @Override
    public boolean supportsDirection() { return false; }
    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity mainActivity, final SessionConfig sessionConfig, final int requestId) { return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE; }

    // Names and defaults
    @Override
    public String getValue() { return "TELNET_TERMINAL"; }
    /**
     * The value, the protocol id and the version key in loadSettings all use the same
     * "TELNET_TERMINAL" string.
     */
    @Override
    public String getProtocolName() { return "TELNET_TERMINAL"; }
    @Override
    public String getDisplayName(final Context context) { return context.getString(R.string.telnet_terminal_name); }
    public String getShortName(final Context context) { return context.getString(R.string.telnet_terminal_name); }
    @Override
    public String describePeer(final SessionChannelPair channels, final Context context) { return null; }
    /**
     * This is a fixed peer id, independent of the configured host.
     */
    @Override
    public String getPeerId() { return "CMSTelnet"; }
    // Not used for this session type
    @Override
    public List getChannels(final SharedPreferences sharedPreferences, final Context context) { return null; }

    @Override
    public String describeSettings(final PreferenceMap p, final Context context) {
        return formatAddressWithSsl(context,
                p.get("terminal_telnet_address"),
                p.get("terminal_telnet_port"),
                p.getBoolean("terminal_telnet_ssl", Boolean.FALSE));
    }
    @Override
    public String getSummary(final SharedPreferences p, final Context context) {
        return formatAddressWithSsl(context,
                p.getString("terminal_telnet_address", ""),
                p.getString("terminal_telnet_port", ""),
                p.getBoolean("terminal_telnet_ssl", false));
    }
    private static String formatAddressWithSsl(final Context context, final String address, final String port, final Boolean ssl) {
        if (ssl) {
            return String.format("%1$s:%2$s (%3$s)", address, port, context.getString(R.string.label_using_ssl));
        } else {
            return String.format("%1$s:%2$s", address, port);
        }
    }

    // Set default preferences and reset defaults
    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences defaultValues, final PreferenceMap currentValues, final Context context) {
        currentValues.putString(editor, "terminal_telnet_address", "");
        currentValues.putString(editor, "terminal_telnet_port", Integer.toString(8515));
        currentValues.putBoolean(editor, "terminal_telnet_ssl", Boolean.FALSE);
    }
    // Save session-specific settings
    @Override
    public void restoreFromBundle(final SharedPreferences.Editor editor, final Bundle args) {}

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() { return new TerminalTelnetSettings(); }

    @Override
    public TelnetTerminalClient createSession(final WoADService service, final MessageRepository repository, final SessionConfig sessionConfig) {
        return new TelnetTerminalClient(service, repository, sessionConfig);
    }

    @Override
    public void loadSettings(final SharedPreferences sharedPreferences, final PreferenceMap defaultValues, final Context context) {
        defaultValues.put("TELNET_TERMINAL", "1"); // Internal version
        defaultValues.loadString(sharedPreferences, "terminal_telnet_address", "");
        // The port default is blank. connectSocket then falls back to 8515, the same value
        // saveSettings writes.
        defaultValues.loadString(sharedPreferences, "terminal_telnet_port", "");
        defaultValues.loadBoolean(sharedPreferences, "terminal_telnet_ssl", Boolean.FALSE);
    }

    @Override
    public boolean isConfigured() { return false; }
    @Override
    public boolean isAutoStart() { return true; }
    
    private boolean connectSocket() throws IOException {
        final String hostAddress = getChannelState().settings.getString("terminal_telnet_address", "");
        // The 8515 fallback here applies only when the key is absent. Blank text is handled by the
        // check below.
        final String portString = getChannelState().settings.getString("terminal_telnet_port", Integer.toString(8515));
        final boolean secure = getChannelState().settings.getBoolean("terminal_telnet_ssl", Boolean.FALSE);
        // Default port if none provided or out of range
        int port = 8515;
        if (portString != null && !portString.trim().isEmpty()) {
            // The port text must be numeric, because parseInt throws otherwise. Values 0 to 65535
            // are kept, so 70000 becomes 8515.
            port = Integer.parseInt(portString);
            if (port < 0 || port > 65_535) {
                port = 8515;
            }
        }
        final SocketFactory factory;
        // The default SSL factory also returns an unconnected socket. The TLS handshake is started
        // right after connect, so certificate and host name failures are reported as connect
        // errors here.
        if (secure) {
            factory = SSLSocketFactory.getDefault();
            // socket2 is kept even when connect fails, so closeTransport can still close it.
            socket2 = factory.createSocket();
        } else {
            factory = SocketFactory.getDefault();
            socket2 = factory.createSocket();
        }
        // The address is built outside the try, so an argument error here is thrown to the caller
        // instead of being reported.
        final InetSocketAddress sockaddr = new InetSocketAddress(hostAddress, port);
        boolean connectionStatus = true;
        try {
            // Connect waits at most 5 s. The socket is published through setSocket only after a
            // successful connect.
            socket2.connect(sockaddr, 5000);
            if (secure) {
                final SSLSocket sslSocket = (SSLSocket) socket2;
                // The 5 s read limit holds for the handshake too, so a silent peer cannot stall it.
                sslSocket.setSoTimeout(5000);
                sslSocket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostAddress, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match host " + hostAddress);
                }
            }
            setSocket(socket2);
        } catch (IOException|RuntimeException e) {
            // Logging
            final String errorMessage = WoADService.getInstance().getString(R.string.message_socket_connect_error, hostAddress, port, e.getMessage());
            // A failure becomes a warning notification and a false result rather than an
            // exception. The message carries the host, the port and the exception text.
            WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_WARNING, errorMessage, getSessionName(), R.string.title_socket_connect_error);
            connectionStatus = false;
            // A null socket tells startSession to skip the read loop.
            setSocket(null);
        }
        return connectionStatus;
    }
    
    @Override
    public void closeTransport() {
        // Close the socket if it is still open
        if (socket2 != null) {
            // The socket is closed whether or not connect succeeded, and close errors are ignored.
            try {
                socket2.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    // Connect the socket
    @Override
    public boolean startSession(final Context ignoredContext) throws IOException {
        // Both paths return the connect result, which is true only if a connected socket was set.
        // On success it is returned only after readIncomingLines returns.
        boolean connectionStatus = connectSocket();
        if (getSocket() != null) {
            // Reads time out after 5 s, and TCP_NODELAY turns off Nagle batching of small writes.
            getSocket().setSoTimeout(5000);
            getSocket().setTcpNoDelay(true);
            // CONNECTED - do the work
            markConnected();
            readIncomingLines();
            return connectionStatus;
        }
        return connectionStatus;
    }

    // Use the callsign form provided by the base class
    @Override
    public String getFullCallsign() {
        return super.getCallsignWithSsid();
    }
}
