package tnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.ble.BluetoothSppConnection;
import app.ble.TransportBase;
import app.solnovex.DeviceProtocol;
import app.solnovex.FrameEncoder;
import app.solnovex.ResponseDecoder;
import app.solnovex.TncProfiles;
import ax25.Ax25Config;

/**
 * Two host-mode TNC connections of the app over TCP to the stand-in: the SCS profile's terminal
 * handshake and JHOST1, the channel set-up, a connect from one to the other seen by the other's
 * poll, and a data frame carried across.
 */
@RunWith(RobolectricTestRunner.class)
public class HostModeTncTest {

    private HostModeTncStandIn standIn;
    private WoADService service;

    @Before
    public void setUp() throws Exception {
        standIn = new HostModeTncStandIn();
        service = Robolectric.buildService(WoADService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private TncConnection open(String call, byte channel) {
        PreferenceMap params = new PreferenceMap();
        params.put("solnovex_tnc_connection_type", "TCPIP");
        params.put("tcpip_kiss_address", "127.0.0.1");
        params.put("tcpip_kiss_port", Integer.toString(standIn.getPort()));
        params.put("packet_solnovex_device_manufacturer", "SCS");
        params.put("packet_solnovex_device_model", "SCS_RPR_TNC");
        TransportBase transport = new BluetoothSppConnection();
        TncConnection link = new TncConnection(transport, new Ax25Config(params, service), service, params);
        transport.setListener(link);

        DeviceProtocol scs = TncProfiles.findDevice("SCS", "SCS_RPR_TNC");
        assertTrue(transport.connect2(service, params, null, scs));
        assertTrue(scs.verifyResponse(link, call));
        assertTrue(scs.initialize(link, params, service, call, "SOLNOVEX"));
        link.sendInitFrames(service, call, channel, call);
        return link;
    }

    private static ResponseDecoder command(TncConnection link, byte channel, String text, String value) {
        return link.sendFrame(FrameEncoder.encodeText(channel, text, value, false, null), channel, 500, false, null);
    }

    @Test
    public void connectsToTheOtherTncAndCarriesAFrame() {
        TncConnection listener = open("BBB", (byte) 0);
        TncConnection client = open("AAA", (byte) 1);

        ResponseDecoder connect = command(client, (byte) 1, "C", "BBB");
        assertEquals(0, connect.getCommand());

        // the listener's poll of its free channel 1: one status message waiting
        ResponseDecoder poll = command(listener, (byte) 1, "L", "1");
        assertEquals("1 0 0 0 0 4", poll.getText());
        ResponseDecoder status = command(listener, (byte) 1, "G", "");
        assertEquals(3, status.getCommand());
        assertTrue(status.getText().toUpperCase().contains("CONNECTED TO AAA"));

        ResponseDecoder sent = client.sendFrame(FrameEncoder.encodeData((byte) 1,
                "hello".getBytes(StandardCharsets.US_ASCII), false, null), (byte) 1, 500, false, null);
        assertEquals(0, sent.getCommand());
        ResponseDecoder data = command(listener, (byte) 1, "G", "");
        assertNotNull(data);
        assertEquals(7, data.getCommand());
        assertEquals("hello", new String(data.getData(), StandardCharsets.US_ASCII));

        command(client, (byte) 1, "D", null);
        assertTrue(command(listener, (byte) 1, "G", "").getText().toUpperCase().contains("DISCONNECTED FM AAA"));
    }
}
