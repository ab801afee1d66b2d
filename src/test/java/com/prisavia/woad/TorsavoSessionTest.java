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

import torsavo.TorsavoModemStandIn;

/**
 * Torsavo sessions through the modem stand-in on 127.0.0.1: P2pStation, a second instance of the
 * app in its own JVM, listens as AA1AAA; here BB2BBB's ARQCALL reaches it, each station's outbox
 * message goes across in [length][ARQ][payload] frames to the other's inbox and the caller ends; a
 * call to nobody (STATUS ... FAILED, NEWSTATE DISC) ends with the outbox kept.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TorsavoSessionTest {
    private TorsavoModemStandIn modem;
    private MainActivity activity;
    private WoADService service;

    @Before
    public void setUp() throws Exception {
        modem = new TorsavoModemStandIn(0, 0);
        ScreenDriver.closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "BB2BBB").commit();
    }

    @After
    public void tearDown() throws Exception {
        // The modem stays open: the app's torsavo readers do not stop at the end of a stream.
        if (service != null) {
            service.onDestroy();
        }
        ScreenDriver.closeDatabase();
    }

    @Test
    public void callReachesTheListenerAndACallToNobodyEnds() throws Exception {
        File result = File.createTempFile("torsavo", ".txt");
        result.delete();
        Process other = P2pStation.launch(result, "p2p.port=0", "p2p.torsavo=" + modem.getCommandPort() + ":" + modem.getDataPort());
        SessionConfig caller;
        try {
            waitFor(() -> modem.commands.contains("MYCALL AA1AAA"));
            queue(activity, "BB2BBB", "AA1AAA", "from the caller");
            caller = storeModemSession(activity, modem, "torsavo1_", "TORSAVO1_OUTGOING", "AA1AAA");
            service = startSession(activity, service, caller);

            waitFor(30, () -> ((List<MessageWithAttachments>) AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L))
                    .stream().anyMatch(m -> "from the listener".equals(m.message.subject)) && !inOutbox(activity, "from the caller"));
            waitFor(() -> service.getSessionEntry(caller) == null);
            P2pStation.assertExchanged(other, result, "from the caller");
        } finally {
            P2pStation.end(other, result);
        }

        // the caller again, now to a station nobody is
        queue(activity, "X1ABC", "kept");
        caller.settings.put("torsavo1_rms_address", "X1ABC");
        activity.getSessionStore().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getSessionStore().getSession(caller.rowId).settings.get("torsavo1_rms_address")));
        service = startSession(activity, service, caller);
        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL X1ABC")));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox(activity, "kept"));
    }
}
