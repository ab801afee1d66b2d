/*
 * Opens a TCP connection to a host and port taken from preferences and hands its input stream to
 * the shared stream-reading base class. canStart must connect first: openStream returns null while
 * the socket field is null, and close only closes a socket that exists.
 */
package app.gps;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

public class TcpIpGpsReader extends GpsStreamReader {

    private Socket socket = null;

    public TcpIpGpsReader(final NmeaGpsSource parent, final Context context) {
        super(parent, context);
    }

    @Override
    public InputStream openStream() throws IOException {
        if (socket != null) {
            return socket.getInputStream();
        } else {
            return null;
        }
    }

    @Override
    public boolean canStart(@NonNull Context context) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SocketFactory factory = SocketFactory.getDefault();
        final String address = preferences.getString("gps_tcpip_address", "127.0.0.1");
        final int defaultPort = 2947;
        final String portString = preferences.getString("gps_tcpip_port", String.valueOf(defaultPort));

        // Bad port text falls back to 2947: "abc" fails to parse, " 8080" also fails because
        // parseInt does not trim, and "70000" parses but lies outside 0 to 65535.
        int port = defaultPort;
        if (!portString.trim().isEmpty()) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                // fall back to the default port
                port = defaultPort;
            }
        }
        if (port < 0 || port > 65535) {
            port = defaultPort;
        }

        try {
            final InetSocketAddress endpoint = new InetSocketAddress(address, port);
            socket = factory.createSocket();
            // Both the connect attempt and each blocking read give up after 5000 ms.
            socket.setSoTimeout(5000);
            socket.connect(endpoint, 5000);
            try {
                // Disables Nagle batching for this socket; a failure is ignored because the
                // connection is already usable.
                socket.setTcpNoDelay(true);
            } catch (SocketException e) {
                // Ignore
            }
        } catch (IOException e) {
            // Any connect or address failure clears the socket so that openStream returns null.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.error_tcpip, address, port, e.getMessage()), true, true);
            socket = null;
            return false;
        }

        return true;
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Always ignore close errors.
            }
        }
    }
}
