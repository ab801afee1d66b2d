/*
 * Runs an outgoing peer-to-peer telnet session over plain TCP to an address and port taken from
 * the channel settings. startSession parses and clamps the port, connects with a 5 s connect limit
 * and a 30 s read limit, marks the session connected and then blocks in readIncomingLines until
 * the read loop returns. loadSettings, saveSettings, describeSettings and getSummary all use the
 * same three keys for remote address, port and password. The matching incoming side lives in
 * TelnetP2pServer, which hands each accepted socket to TelnetP2pConnection.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.SocketFactory;

import protocol.SessionProtocol;
import settings.telnet.P2pTelnetRemoteSettings;

//------------------------------------------------------------------------------
// Telnet P2P user-defined IP endpoints
//------------------------------------------------------------------------------
public class TelnetP2pClient extends TelnetP2pSession implements SessionProtocol {

    /**
     * Holds no service, repository or config; because createSession is an instance method, an
     * instance built here can still produce a fully configured session.
     */
    TelnetP2pClient() {}

    private TelnetP2pClient(final WoADService service, final MessageRepository repository, final SessionConfig sessionConfig) {
        super(service, repository, sessionConfig);
        // Tags the session as the outgoing side; TelnetP2pConnection sets the SERVER mode instead.
        setSessionMode(SessionMode.SESSION_MODE_P2P_TELNET_CLIENT);
    }

    // Instantiate a session of this type
    @Override
    public TelnetP2pClient createSession(final WoADService service, final MessageRepository repository, final SessionConfig sessionConfig) {
        return new TelnetP2pClient(service, repository, sessionConfig);
    }

   // Connect the socket
    @Override
    public boolean startSession(final Context serviceContext) throws IOException {
        final String remotePort = getChannelState().settings.get("p2p_telnet_remote_port");
        // settings.get returns null for a missing key, and a null address makes the
        // InetSocketAddress constructor throw IllegalArgumentException, which the second catch
        // turns into false.
        final String remoteAddress = getChannelState().settings.get("p2p_telnet_remote_address");
        // Default port if none provided or out of range
        int port = 8774;
        if (remotePort != null && !remotePort.trim().isEmpty()) {
            // Only surrounding blanks are tolerated: " 9000 " gives 9000, while "90a0" makes
            // parseInt throw NumberFormatException straight out of startSession, since this parse
            // sits outside the try.
            port = Integer.parseInt(remotePort.trim());
            // Example: "70000" falls back to 8774, while "0" passes the range check and is used as
            // is.
            if (port < 0 || port > 65_535) {
                port = 8774;
            }
        }
        // Attempt to connect the socket
        final InetSocketAddress socketAddress = new InetSocketAddress(remoteAddress, port);
        final SocketFactory factory = SocketFactory.getDefault();
        try {
            // The default factory returns an unconnected socket, so options can be set on it
            // before connect.
            setSocket(factory.createSocket());
            // Set before connect so that every later read blocks at most 30 s before throwing
            // SocketTimeoutException.
            getSocket().setSoTimeout(30000);
            // A peer that does not answer within 5000 ms raises SocketTimeoutException, an
            // IOException that is not caught here and leaves through the throws clause.
            getSocket().connect(socketAddress, 5000);
            // Turns off send coalescing so each short telnet line goes out at once rather than
            // waiting for more data.
            getSocket().setTcpNoDelay(true);
            // The session is marked connected before the read loop starts; readIncomingLines then
            // occupies this thread until it returns.
            markConnected();
            // CONNECTED - do the work
            readIncomingLines();
        } catch (SecurityException|UnknownHostException exSE) {
            // A host name that did not resolve is only reported at connect, as
            // UnknownHostException, and is returned as false like a refused SecurityException; any
            // other IOException propagates.
            return false;
        } catch (IllegalArgumentException illegalArgumentException) {
            // Null values will throw
            return false;
        }
        // True means the connection was made and the read loop has since returned, not that the
        // socket is still open.
        return true;
    }

    // Set the default preferences for this protocol type
    @Override
    public void loadSettings(final SharedPreferences sharedPreferences, final PreferenceMap defaultValues, final Context context) {
        defaultValues.put("TELNET_P2P_OUTGOING_VERSION", "1"); // Internal version
        // The port default is blank here. startSession then uses 8774, and saveSettings stores
        // 8774 explicitly.
        defaultValues.loadString(sharedPreferences, "p2p_telnet_remote_port", "");
        defaultValues.loadString(sharedPreferences, "p2p_telnet_remote_address", "");
        defaultValues.loadString(sharedPreferences, "p2p_telnet_remote_password", "");
    }

    // Save session-specific settings
    @Override
    public void restoreFromBundle(final SharedPreferences.Editor editor, final Bundle extraData) {}
    /**
     * The remote password setting doubles as the peer id and is null when the key is absent.
     */
    @Override
    public String getPeerId() { return getChannelState().settings.get("p2p_telnet_remote_password"); }
    // Names and defaults
    @Override
    public String getValue() { return getProtocolName() + "_OUTGOING"; }
    /**
     * The "_OUTGOING" suffix separates this direction from TelnetP2pServer, which appends
     * "_INCOMING" to the same protocol name.
     */
    @Override
    public String getDisplayName(final Context context) { return context.getString(R.string.ax25_udp_remote_value); }
    @Override
    public String describePeer(final SessionChannelPair channels, final Context context) { return null; }
    @Override
    public List getChannels(final SharedPreferences sharedPreferences, final Context context) { return null; }

    // Is the supporting infrastructure available on this device?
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
    // Automatically enable new sessions of this type?
    @Override
    public boolean isConfigured() { return true; }

    @Override
    public String describeSettings(final PreferenceMap p, final Context context) {
        // PreferenceMap.get can yield null, and String.format prints that as "null", e.g.
        // "null:null" when nothing is set.
        return formatAddress(context,
                p.get("p2p_telnet_remote_address"),
                p.get("p2p_telnet_remote_port"));
    }
    @Override
    public String getSummary(final SharedPreferences p, final Context context) {
        // Reads straight from SharedPreferences with "" defaults, so an unset entry shows as ":".
        return formatAddress(context,
                p.getString("p2p_telnet_remote_address", ""),
                p.getString("p2p_telnet_remote_port", ""));
    }
    private static String formatAddress(final Context ignoredContext, final String address, final String port) {
        return String.format("%1$s:%2$s", address, port);
    }

    // Set default preferences and reset defaults
    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences defaultValues, final PreferenceMap currentValues, final Context context) {
        // Writes fixed values regardless of currentValues, so address and password are reset to
        // empty each time.
        currentValues.putString(editor, "p2p_telnet_remote_port", Integer.toString(8774));
        currentValues.putString(editor, "p2p_telnet_remote_address", "");
        currentValues.putString(editor, "p2p_telnet_remote_password", "");
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity mainActivity, final SessionConfig sessionConfig, final int requestId) {
        // No runtime permission request is made for this session type.
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }
    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() { return new P2pTelnetRemoteSettings(); }
}
