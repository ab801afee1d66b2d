/*
 * Serves one socket accepted by TelnetP2pServer as its own session. The constructor marks the
 * copied config as a running server-mode session named after the peer's IP, then startSession sets
 * a 5 s read limit, marks the session connected, which also resets the protocol controller, and
 * blocks in the read loop. isLineAccepted checks the local password setting and canSend checks the
 * peer against the restrict_to list, posting a warning when it is refused. onSessionEnd
 * unregisters the session from the service and the session manager.
 */
package com.prisavia.service;

import android.content.Context;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.regex.Pattern;

public class TelnetP2pConnection extends TelnetP2pSession {
    // split on commas, semicolons, whitespace or plus signs
    private static final Pattern separatorPattern = Pattern.compile("[,;\\s+]");

    TelnetP2pConnection(final Socket socket, final WoADService woADService, final MessageRepository messageRepository, final SessionConfig sessionConfig) {
        super(socket, woADService, messageRepository, sessionConfig);
        // Configure the settings of this accepted connection
        setSessionMode(SessionMode.SESSION_MODE_P2P_TELNET_SERVER);
        // With rowId 0 the rowId != -1 check in onSessionEnd passes, so the session is removed
        // when it ends.
        getChannelState().rowId = 0;
        getChannelState().state = SessionConfig.SessionState.RUNNING;
        getChannelState().protocol = WoADService.getInstance().getString(R.string.telnet_p2p_name);
        getChannelState().enabled = false;
        sessionConfig.name = getChannelState().name + " (" + socket.getInetAddress().getHostAddress() + ")";
    }

    // Open the socket and run the protocol
    @Override
    public boolean startSession(final Context ignoredContext) throws SocketException {
        if (getSocket() != null) {
            // The read limit is 5 s, shorter than the 30 s used by TelnetP2pClient.
            getSocket().setSoTimeout(5000);
            getSocket().setTcpNoDelay(true);
            // CONNECTED - do the work
            markConnected();
            // Read loop
            readIncomingLines();
            return true;
        }
        // Without a socket, no read loop runs and the caller gets false.
        return false;
    }

    // Allow TelnetP2pConnection to have distinct session-end behavior
    @Override
    public void onSessionEnd() {
        if (getChannelState().rowId != -1) {
            WoADService.getInstance().removeSession(getChannelState());
            WoADService.getSessionManager().unregisterSession(getChannelState());
        }
    }

    // Also reset the protocol controller state once connected
    @Override
    public void markConnected() {
        super.markConnected();
        // Runs only after the base markConnected has finished.
        getProtocolController().processLine(null, false);
    }

    // Allow TelnetP2pConnection to have distinct login behavior
    @Override
    public boolean isLineAccepted(final String password) {
        final String validPassword = getChannelState().settings.get("p2p_telnet_local_password");
        if (validPassword != null) {
            final String trimmed = validPassword.trim();
            // A null or blank stored password accepts any line; otherwise both sides are trimmed
            // and compared case-sensitively, so " abc " accepts "abc  " but not "ABC".
            return trimmed.isEmpty() || trimmed.equals(password.trim());
        } else {
            return true;
        }
    }

    // Allow this station to send if the remote is on the allowed list or
    // if the allowed list is blank
    @Override
    public boolean canSend() {
        final String accept = getChannelState().settings.get("p2p_telnet_restrict_to");
        boolean matched = true;
        String remoteAddress = null;
        if (accept != null && !accept.trim().isEmpty()) {
            matched = false;
            final String[] addresses = separatorPattern.split(accept);
            final SocketAddress remoteSocketAddress = getSocket().getRemoteSocketAddress();
            if (remoteSocketAddress instanceof InetSocketAddress) {
                InetAddress inetAddress = ((InetSocketAddress) remoteSocketAddress).getAddress();
                if (inetAddress instanceof Inet4Address) {
                    // Stays null for IPv6 or non-IP peers, so dotted entries are then compared
                    // against null.
                    remoteAddress = inetAddress.getHostAddress();
                }
            }
            for (final String address : addresses) {
                // Entries containing a dot are checked with versionMatches against the peer's IPv4
                // text; all others are compared with the target callsign.
                final boolean isVersion = address.contains(".");
                if (isVersion) {
                    if (CoordinateUtils.versionMatches(address, remoteAddress)) {
                        matched = true;
                        break;
                    }
                } else {
                    // Comparison ignores case and surrounding blanks, so "n0call" matches a target
                    // callsign of "N0CALL".
                    if (getTargetCallsign().trim().equalsIgnoreCase(address.trim())) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        if (!matched) {
            // The warning carries the callsign and the IPv4 text, which may be null.
            final String message = WoADService.getInstance().getString(R.string.netrom_not_allowed, getTargetCallsign(), remoteAddress);
            WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_WARNING, message, getSessionName(), R.string.netrom_not_allowed);
        }
        return matched;
    }

}
