package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.welvito.PacketParser;
import kiss.KissTncStandIn;

/** Packet sessions (the app's own AX.25 stack) through the KISS TNC stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PacketSessionTest {

    /** A generic KISS TNC over TCP/IP at 127.0.0.1:port, as the packet sessions read them. */
    static Map<String, String> kissSettings(int port) {
        return Map.of("packet_tnc_type", "KISS", "kiss_tnc_connection_type", "TCPIP",
                "packet_kiss_device_manufacturer", "KISS_GENERIC",
                "tcpip_kiss_address", "127.0.0.1", "tcpip_kiss_port", Integer.toString(port));
    }

    /** BB2BBB's running app. */
    private static MainActivity stationBB2BBB() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "BB2BBB").commit();
        return activity;
    }

    /** A stored packet session on the stand-in's port; pairs of names and values add settings. */
    private static SessionConfig storePacketSession(MainActivity activity, String protocol, int port, String... settings) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = "Packet " + protocol;
        session.protocol = protocol;
        session.settings.putAll(kissSettings(port));
        for (int i = 0; i < settings.length; i += 2) {
            session.settings.put(settings[i], settings[i + 1]);
        }
        activity.getSessionStore().addSession(session);
        waitFor(30, () -> session.rowId != 0);
        return session;
    }

    /** The database object outlives a test's application; this test opens its own. */
    @Before
    @After
    public void resetDatabase() {
        ScreenDriver.closeDatabase();
    }

    /**
     * AA1AAA listens in a second instance of the app (P2pStation, its own JVM and database), BB2BBB
     * calls it with an outgoing packet session over the TCP/IP KISS transport; each station's outbox
     * message ends in the other's inbox and the caller's session ends.
     */
    @Test
    public void callerAndListenerExchangeMessagesAndDisconnect() throws Exception {
        File result = File.createTempFile("packet", ".txt");
        result.delete();
        try (KissTncStandIn tnc = new KissTncStandIn(0)) {
            Process other = P2pStation.launch(result, "p2p.kiss=" + tnc.getPort(), "p2p.port=0");
            try {
                MainActivity activity = stationBB2BBB();
                ScreenDriver.queue(activity, "BB2BBB", "AA1AAA", "from the caller");

                SessionConfig caller = storePacketSession(activity, "PACKET_OUTGOING", tnc.getPort(), "packet_rms_address", "AA1AAA");
                WoADService service = ScreenDriver.startSession(activity, null, caller);

                waitFor(30, () -> ((List<MessageWithAttachments>) AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L)).stream()
                        .anyMatch(m -> "from the listener".equals(m.message.subject) && "BB2BBB".equals(m.message.to))
                        && activity.getMessageRepository().getOutboxMessages().isEmpty());
                waitFor(30, () -> service.getSessionEntry(caller) == null);
                service.onDestroy();
                P2pStation.assertExchanged(other, result, "from the caller");
            } finally {
                P2pStation.end(other, result);
            }
        }
    }

    /**
     * A packet session stored with no target (a KISS one, and a host-mode one with a blank target)
     * is listed, and starting it from the session list's menu is refused with the kind's message:
     * no session command reaches the service.
     */
    @Test
    public void aSessionWithNoTargetIsListedAndRefused() throws Exception {
        MainActivity activity = stationBB2BBB();
        SessionConfig caller = storePacketSession(activity, "PACKET_OUTGOING", 8001);
        SessionConfig hostMode = storePacketSession(activity, "SOLNOVEX_OUTGOING", 8001, "packet_rms_address", "");
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_sessions));
        SessionsFragment list = (SessionsFragment) ScreenDriver.eventually(() -> ScreenDriver.shown(activity) instanceof SessionsFragment ? ScreenDriver.shown(activity) : null);
        // both in the list's rows, where the start looks them up
        ScreenDriver.eventually(() -> activity.getSessionStore().getSessions().getValue() instanceof List && ((List<SessionChannelPair>)
                activity.getSessionStore().getSessions().getValue()).stream().anyMatch(listed -> listed.session.rowId == hostMode.rowId));
        for (SessionConfig session : new SessionConfig[]{caller, hostMode}) {
            activity.getContactViewModel().setSelectedId(session.rowId);
            ScreenDriver.click(list, R.id.action_start);
            String refused = session == caller ? activity.getString(R.string.err_invalid_packet_rms_callsign)
                    : "The packet session has no valid callsign to call";
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity.getApplication()).getNextStartedService());
            // and logged, before the test's database closes
            waitFor(30, () -> {
                try (Cursor logged = AppDatabase.getInstance(activity).getOpenHelper().getReadableDatabase()
                        .query("SELECT Message FROM log WHERE Message = ?", new Object[]{refused})) {
                    return logged.moveToFirst();
                }
            });
        }
    }

    /** An AX.25 address field entry: the call shifted left by one, then the SSID byte. */
    private static void address(ByteArrayOutputStream frame, String call, int ssid, boolean last) {
        for (int i = 0; i < 6; i++) {
            frame.write((i < call.length() ? call.charAt(i) : ' ') << 1);
        }
        frame.write(0x60 | ssid << 1 | (last ? 1 : 0));
    }

    /**
     * An APRS frame heard by a listening station is logged decoded and, with the IGate setting, sent
     * on to the APRS-IS server the settings name (127.0.0.1, where a UDP listener waits on 8080).
     */
    @Test
    public void aHeardAprsFrameIsLoggedDecodedAndGated() throws Exception {
        try (KissTncStandIn tnc = new KissTncStandIn(0);
             DatagramSocket server = new DatagramSocket(8080, InetAddress.getByName("127.0.0.1"))) {
            MainActivity activity = stationBB2BBB();
            SessionConfig listener = storePacketSession(activity, "PACKET_INCOMING", tnc.getPort(),
                    "aprs_igate_forward", "true", "aprs_igate_server", "127.0.0.1");
            WoADService service = ScreenDriver.startSession(activity, null, listener);
            String listening = activity.getString(R.string.msg_incoming_session_summary_vanilla);
            waitFor(30, () -> listening.equals(activity.getSessionStore().getSession(listener.rowId).statusText));

            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            address(frame, "APRS", 0, false);
            address(frame, "AB1CDE", 5, true);
            frame.write(0x03);
            frame.write(0xF0);
            frame.write("!4903.50N/07201.75W-Test".getBytes(StandardCharsets.US_ASCII));
            try (Socket heard = new Socket("127.0.0.1", tnc.getPort())) {
                heard.getOutputStream().write(PacketParser.buildFrame((byte) 0, frame.toByteArray()));
                server.setSoTimeout(20000);
                DatagramPacket received = new DatagramPacket(new byte[512], 512);
                server.receive(received);
                String gated = new String(received.getData(), 0, received.getLength(), StandardCharsets.US_ASCII);
                assertTrue(gated, gated.startsWith("user BB2BBB pass 16800 vers "));
                assertTrue(gated, gated.endsWith("\r\nAB1CDE-5>APRS:!4903.50N/07201.75W-Test"));
            }
            waitFor(30, () -> {
                try (Cursor logged = AppDatabase.getInstance(activity).getOpenHelper().getReadableDatabase()
                        .query("SELECT Message FROM log WHERE Message LIKE 'AB1CDE-5: 49°03''30.00\"N 72°01''45.00\"W%'")) {
                    return logged.moveToFirst();
                }
            });
            service.onDestroy();
        }
    }
}
