package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.open;
import static com.prisavia.woad.ScreenDriver.set;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.Map;

import tnc.HostModeTncStandIn;

/**
 * Host-mode TNC sessions through the stand-in on 127.0.0.1: P2pStation, a second instance of the
 * app in its own JVM, listens as AA1AAA (SOLNOVEX_INCOMING); here BB2BBB calls it
 * (SOLNOVEX_OUTGOING, set up on its pages). The connect is answered by the listener's server session, each station's
 * outbox message ends in the other's inbox, and the link is disconnected and the caller ends. A
 * call to a station nobody is (LINK FAILURE with) ends the caller with its outbox kept.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HostModeSessionTest {
    private HostModeTncStandIn tnc;
    private MainActivity activity;

    /** A session's settings for an SCS TNC reached over TCP at the stand-in's port. */
    static Map<String, String> tncSettings(int port) {
        return Map.of("solnovex_tnc_connection_type", "TCPIP", "tcpip_kiss_address", "127.0.0.1",
                "tcpip_kiss_port", Integer.toString(port),
                "packet_solnovex_device_manufacturer", "SCS", "packet_solnovex_device_model", "SCS_RPR_TNC");
    }

    @Before
    public void setUp() throws Exception {
        tnc = new HostModeTncStandIn();
        ScreenDriver.closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "BB2BBB").commit();
    }

    @After
    public void tearDown() throws Exception {
        tnc.close();
        ScreenDriver.closeDatabase();
    }

    @Test
    public void callReachesTheOtherStationAndEachOutboxGoesAcross() throws Exception {
        File result = File.createTempFile("host", ".txt");
        result.delete();
        Process other = P2pStation.launch(result, "p2p.port=0", "p2p.tnc=" + tnc.getPort());
        try {

            ScreenDriver.queueLong(activity, "BB2BBB", "AA1AAA", "from the caller");
            // the caller set up on its pages: the TNC's connection and model, then the station to call
            SessionFragment editor = ScreenDriver.addSession(activity);
            String name = "Caller " + tnc.getPort();
            set(editor, "session_name", name);
            set(editor, "session_protocol_type", "SOLNOVEX");
            open(editor, "protocol_settings_screen");
            open(editor, "tnc_hardware_configuration");
            set(editor, "solnovex_tnc_connection_type", "TCPIP");
            set(editor, "packet_solnovex_device_manufacturer", "SCS");
            set(editor, "packet_solnovex_device_model", "SCS_RPR_TNC");
            open(editor, "solnovex_tnc_connection_configuration");
            set(editor, "tcpip_kiss_address", "127.0.0.1");
            set(editor, "tcpip_kiss_port", Integer.toString(tnc.getPort()));
            for (int i = 0; i < 2; i++) {
                activity.onBackPressed();
                ScreenDriver.idle();
            }
            open(editor, "solnovex_addressing");
            set(editor, "packet_rms_address", "AA1AAA");
            WoADService service = ScreenDriver.saveAndStart(activity, editor, name);
            SessionConfig caller = activity.getSessionStore().getSession(activity.getContactViewModel().getSelectedId());

            waitFor(30, () -> ((java.util.List<MessageWithAttachments>) AppDatabase.getInstance(activity).messageDao()
                    .findByFlags(15L, 3L)).stream().anyMatch(m -> "from the listener".equals(m.message.subject) && "BB2BBB".equals(m.message.to))
                    && activity.getMessageRepository().getOutboxMessages().isEmpty());
            waitFor(30, () -> service.getSessionEntry(caller) == null);
            P2pStation.assertExchanged(other, result, "from the caller");

            // the caller again, now to a station nobody is: LINK FAILURE ends it, the outbox kept
            ScreenDriver.queueLong(activity, "BB2BBB", "X1ABC", "kept");
            caller.settings.put("packet_rms_address", "X1ABC");
            activity.getSessionStore().updateSession(caller);
            waitFor(30, () -> "X1ABC".equals(activity.getSessionStore().getSession(caller.rowId).settings.get("packet_rms_address")));
            ScreenDriver.startSession(activity, service, caller);
            waitFor(30, () -> service.getSessionEntry(caller) != null);
            waitFor(30, () -> service.getSessionEntry(caller) == null);
            assertEquals(1, activity.getMessageRepository().getOutboxMessages().size());
            service.onDestroy();
        } finally {
            P2pStation.end(other, result);
        }
    }
}
