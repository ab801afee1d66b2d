/*
 * Sends one APRS packet, prefixed by a login line and CRLF, to an APRS-IS server as a Runnable
 * meant to run off the caller's thread. The constructor fixes the transport to UDP, so run always
 * takes the datagram path, which reports the outcome to the user through WoADService notices. The
 * HTTP path posts the same bytes to a fixed server URL and reports nothing. Each instance holds
 * its own copy of the payload, built once at construction.
 */
package aprs;

import android.content.Context;

import ax25.Ax25Address;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import com.prisavia.woad.R;

public class AprsPacketSender implements Runnable {
    private final String host;
    private final Ax25Address credentials;
    private final String appName;
    private final String appVersion;
    /**
     * Cloned in the constructor so later changes to the caller's array do not alter what is sent
     * or shown in notices.
     */
    private final byte[] payload;
    /**
     * Only the constructor sets this, and it sets false.
     */
    private final boolean useHttp;
    private final Context context;


    public AprsPacketSender(String host, Ax25Address credentials, String appName, String appVersion, byte[] payload, Context context) {
        this.host = host;
        this.credentials = credentials;
        this.appName = appName;
        this.appVersion = appVersion;
        this.payload = payload.clone();
        this.useHttp = false;
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the connection cannot be opened, and the caller must
     * check for null.
     */
    private static HttpURLConnection openPostConnection(URL url) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        } catch (IOException e) {
            return null;
        }

        return connection;
    }

    /**
     * A failure gives a warning notice that includes the error text, and success gives an info
     * notice. Both show the payload decoded with the platform default charset.
     */
    private void reportResult(byte[] payload, boolean failure, String error) {
        if (failure) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    context.getString(R.string.aprs_igate_send_failed, new String(payload), error),
                    null);
        }
        else {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO,
                    context.getString(R.string.aprs_igate_sent, new String(payload)),
                    null);
        }
    }


    /**
     * The body is the login line, CRLF and the payload, written in that order. Content-Length adds
     * the login line's length, 2 for CRLF and the payload bytes, so a 40-character login line and
     * a 60-byte payload give 102.
     */
    private void sendHttp() {
        final String UPLINK_URL = "http://srvr.aprs-is.net:8080";

        URL url;
        try {
            url = new URI(UPLINK_URL).toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            return;
        }

        HttpURLConnection connection;
        try {
            connection = openPostConnection(url);

            if (connection == null) {
                return;
            }

            String loginLine = AprsLogin.buildLoginLine(credentials.getCallsign(), appName, appVersion);

            connection.setRequestProperty("Accept-Type", "text/plain");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(loginLine.length() + ("\r\n".length()) + payload.length));

            OutputStream outputStream = connection.getOutputStream();
            if (outputStream != null) {
                outputStream.write(loginLine.getBytes(StandardCharsets.UTF_8));
                outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                outputStream.write(payload, 0, payload.length);
                outputStream.flush();
            }

            // The reply is read only on 200, and the connection is disconnected either way unless
            // an IOException is thrown first.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    // The reply is read to the end and discarded.
                    for (String response; (response = reader.readLine()) != null; ) {
                    }
                }
            }

            connection.disconnect();
        } catch (IOException e) {
            // HTTP send failures are not reported.
        }
    }

    /**
     * Login line, CRLF and payload are merged into a single datagram sent to the given host on
     * port 8080, with the host resolved on each send. A success notice means only that send
     * returned, since UDP gives no delivery confirmation.
     */
    private void sendUdp() {
        try (DatagramSocket socket = new DatagramSocket()) {
            String loginLine = AprsLogin.buildLoginLine(credentials.getCallsign(), appName, appVersion);

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(loginLine.getBytes(StandardCharsets.UTF_8));
                baos.write("\r\n".getBytes(StandardCharsets.UTF_8));
                baos.write(payload, 0, payload.length);
                baos.flush();

                byte[] mergedPayload = baos.toByteArray();

                socket.send(new DatagramPacket(mergedPayload, mergedPayload.length, InetAddress.getByName(host), 8080));

                reportResult(this.payload, false, null);
            } catch (UnknownHostException e) {
                reportResult(this.payload, true, e.getMessage());
            } catch (IOException e) {
                reportResult(this.payload, true, e.getMessage());
            }
        } catch (SocketException e) {
            // The socket could not be created; nothing is sent or reported.
        }
    }

    @Override
    public void run() {
        // Chooses the transport. With useHttp false, this always calls sendUdp.
        if (useHttp) {
            sendHttp();
        }
        else {
            sendUdp();
        }
    }
}
