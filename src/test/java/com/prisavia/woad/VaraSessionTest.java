package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.inOutbox;
import static com.prisavia.woad.ScreenDriver.queue;
import static com.prisavia.woad.ScreenDriver.startSession;
import static com.prisavia.woad.ScreenDriver.storeModemSession;
import static com.prisavia.woad.ScreenDriver.waitFor;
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
import java.util.List;

import vara.VaraModemStandIn;

/**
 * VARA sessions through the modem stand-in on 127.0.0.1: P2pStation, a second instance of the app
 * in its own JVM, listens as AA1AAA (HF, then FM on a second modem); here BB2BBB calls it, each
 * station's outbox message ends in the other's inbox and the caller ends; a call nobody answers
 * (PENDING, CANCELPENDING, DISCONNECTED) ends the session with the outbox kept.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VaraSessionTest {
    private VaraModemStandIn hf;
    private VaraModemStandIn fm;
    private MainActivity activity;
    private WoADService service;

    @Before
    public void setUp() throws Exception {
        hf = new VaraModemStandIn(0, 0);
        fm = new VaraModemStandIn(0, 0);
        ScreenDriver.closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "BB2BBB").commit();
    }

    @After
    public void tearDown() throws Exception {
        hf.close();
        fm.close();
        if (service != null) {
            service.onDestroy();
        }
        ScreenDriver.closeDatabase();
    }

    private long fromTheListener() {
        return ((List<MessageWithAttachments>) AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L)).stream()
                .filter(m -> "from the listener".equals(m.message.subject)).count();
    }

    /** The calls-th call, to the other station listening on this modem: each outbox ends in the other's inbox. */
    private SessionConfig callReachesTheListener(VaraModemStandIn modem, String kind, int calls) throws Exception {
        File result = File.createTempFile("vara", ".txt");
        result.delete();
        Process other = P2pStation.launch(result, "p2p.port=0",
                "p2p.vara=" + kind + ":" + modem.getCommandPort() + ":" + modem.getDataPort());
        try {
            waitFor(() -> modem.commands.contains("LISTEN ON"));
            queue(activity, "BB2BBB", "AA1AAA", "from the caller " + kind);
            SessionConfig caller = storeModemSession(activity, modem, "vara_", kind + "_OUTGOING", "AA1AAA");
            service = startSession(activity, service, caller);

            waitFor(30, () -> fromTheListener() == calls && !inOutbox(activity, "from the caller " + kind));
            waitFor(() -> service.getSessionEntry(caller) == null);
            P2pStation.assertExchanged(other, result, "from the caller " + kind);
            return caller;
        } finally {
            P2pStation.end(other, result);
        }
    }

    @Test
    public void callsReachTheListenerAndAnUnansweredCallEnds() throws Exception {
        SessionConfig caller = callReachesTheListener(hf, "VARA_HF", 1);
        callReachesTheListener(fm, "VARA_FM", 2);

        // the HF caller again, now to a station nobody listens as
        queue(activity, "X1ABC", "kept");
        caller.settings.put("vara_rms_address", "X1ABC");
        activity.getSessionStore().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getSessionStore().getSession(caller.rowId).settings.get("vara_rms_address")));
        service = startSession(activity, service, caller);
        waitFor(() -> hf.commands.contains("CONNECT BB2BBB X1ABC"));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox(activity, "kept"));
    }
}
