package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.inOutbox;
import static com.prisavia.woad.ScreenDriver.queue;
import static com.prisavia.woad.ScreenDriver.removeQueued;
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

import torsavo.TorsavoModemStandIn;

/**
 * Torsavo sessions through the modem stand-in on 127.0.0.1: the outgoing session's ARQCALL
 * reaches the app's own listener, the outbox message goes across in [length][ARQ][payload] frames
 * (the far end takes it, so it leaves the outbox; both ends are this one app) and the caller ends;
 * a call to nobody (STATUS ... FAILED, NEWSTATE DISC) ends with the outbox kept. One test, since
 * the listener keeps running while the service lives.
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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    @After
    public void tearDown() throws Exception {
        removeQueued(activity);
        // The modem stays open: the app's torsavo readers do not stop at the end of a stream.
        if (service != null) {
            service.onDestroy();
        }
    }

    private SessionConfig store(String protocol, String address, String target) throws InterruptedException {
        return storeModemSession(activity, modem, "torsavo1_", protocol, address, target);
    }

    private void start(SessionConfig session) {
        service = startSession(activity, service, session);
    }

    @Test
    public void callReachesTheListenerAndACallToNobodyEnds() throws Exception {
        queue(activity, "N0CALL", "over torsavo");
        start(store("TORSAVO1_INCOMING", "localhost", null));
        waitFor(() -> modem.commands.contains("MYCALL N0CALL"));
        SessionConfig caller = store("TORSAVO1_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL N0CALL")));
        waitFor(() -> !inOutbox(activity, "over torsavo"));
        waitFor(() -> service.getSessionEntry(caller) == null);

        // the caller again, now to a station nobody is
        queue(activity, "X1ABC", "kept");
        caller.settings.put("torsavo1_rms_address", "X1ABC");
        activity.getLogRepository().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getLogRepository().getSession(caller.rowId).settings.get("torsavo1_rms_address")));
        start(caller);
        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL X1ABC")));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox(activity, "kept"));
    }
}
