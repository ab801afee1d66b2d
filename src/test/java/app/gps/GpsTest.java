package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.prisavia.woad.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A position from the phone's own location and from external NMEA sources (TCP, UDP, WebSocket)
 * reaches the position report through the app's location controller.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The phone is online
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The report follows the GPS
        prefs.edit().putBoolean("update_lon_lat", true).commit();
    }

    private double reportLatitude() {
        return Double.longBitsToDouble(prefs.getLong("position_report_latitude", 0));
    }

    private double reportLongitude() {
        return Double.longBitsToDouble(prefs.getLong("position_report_longitude", 0));
    }

    @Test
    public void singleFixOfThePhonesLocationReachesTheReport() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("gps_source_external", false)
                .putString("gps_priority", "high_accuracy").commit();
        activity.getLocationController().resumeSingle(activity);
        assertEquals("gps_state_started_single", prefs.getString("gps_update_state", ""));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setSpeed(5f);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(59.91, reportLatitude(), 1e-9);
        assertEquals(10.75, reportLongitude(), 1e-9);
        assertEquals("9.7192", prefs.getString("position_report_speed", "").substring(0, 6));
        // a single request stops after its fix
        assertEquals("gps_state_stopped", prefs.getString("gps_update_state", ""));
    }

    private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";

    private void waitForFix() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!prefs.getBoolean("gps_valid", false) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void nmeaSourcesOverUdpAndWebSocketReachTheReport() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        prefs.edit().putBoolean("gps_source_external", true).putString("gps_interfaces", "UDP")
                .putString("gps_udp_broadcast_port", String.valueOf(port)).commit();
        activity.getLocationController().resumeContinuous(activity);
        byte[] sentence = RMC.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int i = 0; i < 50 && !prefs.getBoolean("gps_valid", false); i++) {
                sender.send(new DatagramPacket(sentence, sentence.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(100);
            }
        }
        activity.getLocationController().stop(activity);
        assertEquals(48.1173, reportLatitude(), 1e-4);

        prefs.edit().remove("gps_valid").remove("position_report_latitude").commit();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send(RMC); }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        server.start();
        try {
            for (int i = 0; i < 100 && server.getPort() == 0; i++) Thread.sleep(20);
            prefs.edit().putString("gps_interfaces", "WEBSOCKET").putString("gps_websocket_address", "127.0.0.1")
                    .putString("gps_websocket_port", String.valueOf(server.getPort())).commit();
            activity.getLocationController().resumeSingle(activity);
            waitForFix();
        } finally {
            server.stop(1000);
        }
        assertEquals(11.5167, reportLongitude(), 1e-4);
    }

    @Test
    public void nmeaSourceOverTcpReachesTheReport() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            prefs.edit().putBoolean("gps_source_external", true)
                    .putString("gps_interfaces", "TCPIP")
                    .putString("gps_tcpip_address", "127.0.0.1")
                    .putString("gps_tcpip_port", String.valueOf(server.getLocalPort())).commit();
            activity.getLocationController().resumeSingle(activity);
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                out.write(RMC.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                waitForFix();
            }
        }
        assertTrue(prefs.getBoolean("gps_valid", false));
        assertEquals(48.1173, reportLatitude(), 1e-4);
        assertEquals(11.5167, reportLongitude(), 1e-4);
    }
}
