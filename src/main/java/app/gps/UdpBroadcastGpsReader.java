/*
 * Listens for NMEA data in UDP broadcast datagrams on a configured port and passes each datagram's
 * bytes to the owner. It overrides readLoop instead of supplying a stream, so openStream returns
 * null. canStart holds a Wi-Fi multicast lock and binds the socket. readLoop then receives until
 * close shuts the socket, and close also releases the lock.
 */
package app.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpBroadcastGpsReader extends GpsStreamReader {

    /**
     * Created on the first canStart and cleared by close, so the next start builds a new lock.
     */
    private WifiManager.MulticastLock multicastLock = null;
    private DatagramSocket datagramSocket = null;

    public UdpBroadcastGpsReader(final NmeaGpsSource parent, final Context context) {
        super(parent, context);
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public boolean canStart(@NonNull Context context) {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int defaultPort = 2947;
        final String portString = preferences.getString("gps_udp_broadcast_port", String.valueOf(defaultPort));
        int port = defaultPort;
        boolean acquisition = false;

        if (multicastLock == null) {
            multicastLock = wm.createMulticastLock("WoAD UDP MULTICAST LOCK");
            multicastLock.setReferenceCounted(true);
        }

        // A lock that is already held counts as acquired without acquiring it again.
        if (multicastLock.isHeld()) {
            acquisition = true;
        } else {
            try {
                multicastLock.acquire();
                acquisition = true;
            } catch (RuntimeException e) {
                // lock not acquired
            }
        }

        if (!portString.trim().isEmpty()) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                // fall back to the default port
                port = defaultPort;
            }
        }
        // Out-of-range ports such as 70000 or -1 revert to 2947, as do texts that do not parse.
        if (port < 0 || port > 65535) {
            port = defaultPort;
        }

        try {
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setBroadcast(true);
            datagramSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.error_udp_broadcast, port, e.getMessage()), true, true);
            datagramSocket = null;
            return false;
        }

        // True only when the socket is bound and the lock is held; a bind failure has already
        // returned false before this point.
        return acquisition;
    }

    @Override
    void readLoop() {
        // One buffer is reused for every receive; datagrams longer than 1024 bytes are cut to that
        // length.
        final byte[] buffer = new byte[1024];

        if (datagramSocket != null) {
            if (getOwner() != null) {
                boolean running = true;
                while(running) {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        datagramSocket.receive(packet);
                        if (packet.getLength() > 0) {
                            // Copied into an exact-size array so the next receive cannot overwrite
                            // bytes the owner still holds.
                            final byte[] data = new byte[packet.getLength()];
                            System.arraycopy(buffer, packet.getOffset(), data, 0, packet.getLength());
                            getOwner().onBytesReceived(data);
                        }
                    } catch (SocketTimeoutException e) {
                        // Ignore
                    } catch (IOException e) {
                        // Any other I/O error ends the loop, including the SocketException a
                        // blocked receive throws when close shuts the socket from another thread.
                        running = false;
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        if(datagramSocket != null) {
            datagramSocket.close();
        }
        if(multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }
}
