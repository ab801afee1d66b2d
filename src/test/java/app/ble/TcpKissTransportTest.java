package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisavia.woad.PreferenceMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The TCP/IP KISS transport as KissLayer uses it: open to tcpip_kiss_address / tcpip_kiss_port,
 * write a frame, read the TNC's frame, close. A loopback socket plays the TNC.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpKissTransportTest {

    @Test
    public void opensWritesReadsAndCloses() throws Exception {
        byte[] toTnc = {(byte) 0xc0, 0x00, 0x41, 0x42, (byte) 0xc0};
        byte[] fromTnc = {(byte) 0xc0, 0x00, 0x43, (byte) 0xc0};
        try (ServerSocket tnc = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PreferenceMap props = new PreferenceMap();
            props.put("tcpip_kiss_address", "127.0.0.1");
            props.put("tcpip_kiss_port", Integer.toString(tnc.getLocalPort()));

            TransportBase transport = new BluetoothSppConnection();
            assertTrue(transport.connect2(null, props, null, null));
            try (Socket peer = tnc.accept()) {
                peer.setSoTimeout(5000);
                assertTrue(transport.sendData(toTnc));
                byte[] got = new byte[toTnc.length];
                int n = 0;
                while (n < got.length) {
                    n += peer.getInputStream().read(got, n, got.length - n);
                }
                assertArrayEquals(toTnc, got);

                peer.getOutputStream().write(fromTnc);
                peer.getOutputStream().flush();
                InputStream in = transport.getInputStream();
                byte[] read = new byte[fromTnc.length];
                int m = 0;
                while (m < read.length) {
                    m += in.read(read, m, read.length - m);
                }
                assertArrayEquals(fromTnc, read);

                transport.disconnect(null);
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }
}
