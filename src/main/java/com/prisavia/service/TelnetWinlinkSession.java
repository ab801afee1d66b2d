/*
 * Opens a Winlink session over TCP, either to the CMS server over TLS or, when the relay
 * preference is set, over plain TCP to a configured relay host. startSession reads the relay flag,
 * calls connectRmsRelay or connectCms, and then sets up the socket they stored with setSocket. The
 * relay mode read during connection also decides the suffix that getFullCallsign adds. The
 * remaining members build summary text from the four relay preferences and load or reset their
 * defaults.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import protocol.SessionProtocol;
import settings.telnet.WinlinkTelnetRmsSettings;

public final class TelnetWinlinkSession extends SocketSession implements SessionProtocol {

	/**
	 * Set by each startSession call and read by getFullCallsign, so the callsign suffix follows
	 * the setting used for the latest connection.
	 */
	private boolean rmsRelayEnabled = false;
	/**
	 * Overwritten from settings in connectRmsRelay only; CMS connections leave the previous value
	 * in place.
	 */
	private String rmsRelayMode = "RMS_RELAY_CMS";

	TelnetWinlinkSession() {
	}

	TelnetWinlinkSession(WoADService serviceReference, MessageRepository messageRepository, SessionConfig config) {
		super(serviceReference, messageRepository, config);
		setSessionMode(SessionMode.SESSION_MODE_WINLINK_CLIENT);
	}

	/**
	 * Returns false after posting a warning if the connect fails or times out. A non-numeric port
	 * string throws NumberFormatException out of this method, because the parse happens before the
	 * try block.
	 */
	private boolean connectRmsRelay() throws IOException {
		String rmsRelayAddress = getChannelState().settings.getString("winlink_telnet_rms_relay_address", "");
		String rmsRelayPortStr = getChannelState().settings.getString("winlink_telnet_rms_relay_port", "");
		rmsRelayMode = getChannelState().settings.getString("winlink_telnet_rms_relay_mode", "RMS_RELAY_CMS");

		// Blank or out-of-range ports fall back to 8772. For example, "70000" fails the range
		// check and "" skips parsing, and both give 8772.
		int rmsRelayPort = 8772;
		if ((rmsRelayPortStr != null) && !rmsRelayPortStr.trim().isEmpty()) {
			int port = Integer.parseInt(rmsRelayPortStr);
			if ((port >= 0) && (port <= 65535)) {
				rmsRelayPort = port;
			}
		}

		// Create a TCP socket and connect to the host.
		SocketFactory socketFactory = SocketFactory.getDefault();
		SocketAddress socketAddress = new InetSocketAddress(rmsRelayAddress, rmsRelayPort);
		Socket rmsRelay = socketFactory.createSocket();
		try {
			// Waits at most 5000 ms to connect. RuntimeException is caught as well, so bad-address
			// errors raised by connect also become a warning rather than escaping.
			rmsRelay.connect(socketAddress, 5000);
			setSocket(rmsRelay);
		} catch (IOException | RuntimeException exception) {
			String message = exception.getMessage();
			message = WoADService.getInstance().getString(
					R.string.rms_relay_connect_failed,
					rmsRelayAddress,
					rmsRelayPort,
					message);
			WoADService.postSessionNotification(WoADService.getInstance(),
					SeverityLevel.SEVERITY_LEVEL_WARNING,
					message,
					getSessionName(),
					R.string.rms_relay_connect_failed);
			// Clears the stored socket, so startSession skips socket setup and returns false.
			setSocket(null);
			return false;
		}

		return true;
	}

	// Connect to CMS via the Telnet interface.
	// The connection should be encrypted (TLS).
	private SSLSocket sslSocket = null;

	/**
	 * Connection and handshake timeouts post a warning and return false. Other IOExceptions,
	 * including the hostname mismatch raised below, leave this method and startSession uncaught.
	 */
	private boolean connectCms() throws IOException {

		// Create a TLS socket and connect to the host.
		SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		SocketAddress socketAddress = new InetSocketAddress("cms.winlink.org", 8773);
		sslSocket = (SSLSocket) socketFactory.createSocket();
		try {
			sslSocket.connect(socketAddress, 5000);
			setSocket(sslSocket);
			// Below API 21 the default enabled protocol set can be narrower than what the socket
			// supports, so every supported protocol is turned on before the handshake.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Enable every supported protocol on older devices.
				String supportedProtocols[] = sslSocket.getSupportedProtocols();
				sslSocket.setEnabledProtocols(supportedProtocols);
			}
			sslSocket.startHandshake();
			// An SSLSocket does not check the host name by itself. The default HTTPS verifier is
			// applied to the finished session so that a certificate for another host is rejected.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("cms.winlink.org", sslSocket.getSession())) {
				throw new SSLPeerUnverifiedException("Certificate does not match cms.winlink.org");
			}
		} catch (SocketTimeoutException exception) {
			String message = exception.getMessage();
			message = WoADService.getInstance().getString(
					R.string.cms_telnet_connect_failed,
					"cms.winlink.org",
					8773,
					message);
			WoADService.postSessionNotification(WoADService.getInstance(),
					SeverityLevel.SEVERITY_LEVEL_WARNING,
					message,
					getSessionName(),
					R.string.cms_telnet_connect_failed);
			setSocket(null);
			sslSocket = null;
			return false;
		}

		return true;
	}

	@Override
	public void closeTransport() {
		if (sslSocket != null) {
			try {
				sslSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public String getProtocolName() {
		return "TELNET_WINLINK";
	}

	@Override
	public String getValue() {
		return "TELNET_WINLINK";
	}

	@Override
	public String getPeerId() {
		return "CMSTelnet";
	}

	@Override
	public String getDisplayName(final Context context) {
		return context.getString(R.string.winlink_telnet_title);
	}

	public String getSummary(final Context context) {
		return getDisplayName(context);
	}

	/**
	 * Shows the keyed label with address, port and mode name when enabled is true. A null or false
	 * flag gives the unkeyed label. A null or unknown mode is shown as the CMS mode. The port is
	 * inserted as stored, so an empty port gives "(address:)".
	 */
	private static String describeRelay(final Context context,
	                                    final Boolean enabled,
	                                    final String address,
	                                    final String port,
	                                    final String mode) {
		if ((enabled != null) && enabled) {
			String modeStr;
			if (mode == null) {
				modeStr = context.getString(R.string.rms_relay_cms);
			} else {
				switch (mode) {
					case "RMS_RELAY_LOCAL":
						modeStr = context.getString(R.string.rms_relay_local);
						break;
					case "RMS_RELAY_RADIO_ONLY":
						modeStr = context.getString(R.string.rms_relay_radio_only);
						break;
					case "RMS_RELAY_CMS":
					default:
						modeStr = context.getString(R.string.rms_relay_cms);
						break;
				}
			}
			return String.format("%1$s (%2$s:%3$s) %4$s",
					context.getString(R.string.rms_relay_keyed),
					address,
					port,
					modeStr);
		} else {
			return context.getString(R.string.rms_relay_unkeyed);
		}
	}

	@Override
	public String getSummary(final SharedPreferences prefs, final Context context) {
		// Reads straight from SharedPreferences with the same defaults that loadSettings uses.
		return describeRelay(context,
				prefs.getBoolean("winlink_telnet_rms_relay", false),
				prefs.getString("winlink_telnet_rms_relay_address", ""),
				prefs.getString("winlink_telnet_rms_relay_port", ""),
				prefs.getString("winlink_telnet_rms_relay_mode", "RMS_RELAY_CMS"));
	}

	@Override
	public String describeSettings(final PreferenceMap prefs, final Context context) {
		// Boolean.parseBoolean returns false for a missing (null) value, so an absent flag shows
		// as unkeyed.
		return describeRelay(context,
				Boolean.parseBoolean(prefs.get("winlink_telnet_rms_relay")),
				prefs.get("winlink_telnet_rms_relay_address"),
				prefs.get("winlink_telnet_rms_relay_port"),
				prefs.get("winlink_telnet_rms_relay_mode"));
	}

	@Override
	public TelnetWinlinkSession createSession(final WoADService serviceReference,
	                                          final MessageRepository messageRepository,
	                                          final SessionConfig config) {
		return new TelnetWinlinkSession(serviceReference, messageRepository, config);
	}

	@Override
	public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
		return new WinlinkTelnetRmsSettings();
	}

	/**
	 * Adds "-L" for local relay mode and "-T" for radio-only mode, and nothing for CMS mode or
	 * when the relay is off. For example, "CALL-1" in local mode becomes "CALL-1-L".
	 */
	@Override
	public String getFullCallsign() {
		String callsign = getCallsignWithSsid();

		if (rmsRelayEnabled) {
			switch (rmsRelayMode) {
				case "RMS_RELAY_LOCAL":
					callsign += "-L";
					break;
				case "RMS_RELAY_RADIO_ONLY":
					callsign += "-T";
					break;
				case "RMS_RELAY_CMS":
				default:
					break;
			}
		}

		return callsign;
	}

	@Override
	public boolean isConfigured() {
		 return true;
	}

	@Override
	public boolean isAutoStart() {
		return true;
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
	public MainActivity.PermissionResult getPermissionState(MainActivity mainActivity, SessionConfig config, int nextPermissionStep) {
		return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
	}

	@Override
	public boolean checkTncReady(MainActivity mainActivity, SessionConfig config) {
		return true;
	}

	@Override
	public String describePeer(SessionChannelPair sessionWithChannel, Context context) {
		return null;
	}

	@Override
	public List getChannels(SharedPreferences prefs, Context context) {
		return null;
	}

	@Override
	public void loadSettings(final SharedPreferences prefs, final PreferenceMap defaultprefs, final Context context) {
		// Records a settings version marker and copies the four relay preferences into
		// defaultprefs with their defaults.
		defaultprefs.put("TELNET_WINLINK", "1");
		defaultprefs.loadBoolean(prefs, "winlink_telnet_rms_relay", false);
		defaultprefs.loadString(prefs, "winlink_telnet_rms_relay_address", "");
		// The stored port defaults to "" here, while saveSettings writes "8772". Both resolve to
		// port 8772 in connectRmsRelay.
		defaultprefs.loadString(prefs, "winlink_telnet_rms_relay_port", "");
		defaultprefs.loadString(prefs, "winlink_telnet_rms_relay_mode", "RMS_RELAY_CMS");
	}

	@Override
	public void saveSettings(SharedPreferences.Editor ed, final SharedPreferences prefs,
	                          final PreferenceMap defaultprefs, final Context context) {
		// Writes the defaults for the relay preferences: relay off, empty address, port "8772",
		// CMS mode.
		defaultprefs.putBoolean(ed, "winlink_telnet_rms_relay", false);
		defaultprefs.putString(ed, "winlink_telnet_rms_relay_address", "");
		defaultprefs.putString(ed, "winlink_telnet_rms_relay_port", Integer.toString(8772));
		defaultprefs.putString(ed, "winlink_telnet_rms_relay_mode", "RMS_RELAY_CMS");
	}

	@Override
	public boolean startSession(final Context context) throws IOException{
		boolean connected;

		// Read again at every start, so a changed preference takes effect on the next session
		// without rebuilding the object.
		rmsRelayEnabled = getChannelState().settings.getBoolean("winlink_telnet_rms_relay",
				false);
		if (rmsRelayEnabled) {
			connected = connectRmsRelay();
		} else {
			connected = connectCms();
		}
		// A failed connect leaves no socket, and then nothing below runs. The 5000 ms read timeout
		// and disabled Nagle delay are set before markConnected and readIncomingLines begin using
		// the socket.
		if (getSocket() != null) {
			getSocket().setSoTimeout(5000);
			getSocket().setTcpNoDelay(true);
			markConnected();
			readIncomingLines();
		}

		return connected;
	}
	@Override
	public void restoreFromBundle(SharedPreferences.Editor prefs, Bundle data) {
	}

	@Override
	public boolean supportsRetry() {
		return false;
	}
}
