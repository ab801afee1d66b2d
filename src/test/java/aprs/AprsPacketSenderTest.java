package aprs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import ax25.Ax25Address;

@RunWith(RobolectricTestRunner.class)
public class AprsPacketSenderTest {
    @Test
    public void igateSendsTheLoginLineAndThePacketAsOneDatagramToPort8080() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // the result notice texts are string resources of the app
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id, Object... formatArgs) {
                return "sent";
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        try (DatagramSocket listener = new DatagramSocket(8080, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            byte[] packet = "N0CALL-5>APRS:!4903.50N/07201.75W-".getBytes(StandardCharsets.US_ASCII);
            new AprsPacketSender("127.0.0.1", new Ax25Address("N0CALL-5", (byte) 0), "WoAD", "1.0", packet, context).run();

            DatagramPacket received = new DatagramPacket(new byte[512], 512);
            listener.receive(received);
            assertEquals("user N0CALL-5 pass 13023 vers WoAD 1.0\r\nN0CALL-5>APRS:!4903.50N/07201.75W-",
                    new String(received.getData(), 0, received.getLength(), StandardCharsets.US_ASCII));
        }
    }
}
