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

import vara.VaraModemStandIn;

/**
 * VARA sessions through the modem stand-in on 127.0.0.1: an outgoing session calls the app's own
 * listener (HF, then FM on a second modem), the outbox message goes across (the far end takes it,
 * so it leaves the outbox; both ends are this one app, so no second copy appears) and the caller
 * ends; a call nobody answers (PENDING, CANCELPENDING, DISCONNECTED) ends the session with
 * the outbox kept. One test, since the listeners keep running while the service lives.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VaraSessionTest {
    private VaraModemStandIn hf;
    private VaraModemStandIn fm;
    private MainActivity activity;
    private WoADService service;
    private final java.util.List<SessionConfig> started = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hf = new VaraModemStandIn(0, 0);
        fm = new VaraModemStandIn(0, 0);
        // The database object outlives a test's application; this test opens its own.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    @After
    public void tearDown() throws Exception {
        removeQueued(activity);
        hf.close();
        fm.close();
        endSessions();
    }

    /** With the modem gone the listeners' reads end; the service stops for the next test. */
    private void endSessions() throws InterruptedException {
        if (service != null) {
            waitFor(() -> started.stream().allMatch(s -> service.getSessionEntry(s) == null));
            service.onDestroy();
        }
    }

    private SessionConfig store(VaraModemStandIn modem, String protocol, String address, String target) throws InterruptedException {
        return storeModemSession(activity, modem, "vara_", protocol, address, target);
    }

    private void start(SessionConfig session) {
        started.add(session);
        service = startSession(activity, service, session);
    }

    private SessionConfig callReachesTheListener(VaraModemStandIn modem, String kind) throws Exception {
        queue(activity, "N0CALL", "over " + kind);
        start(store(modem, kind + "_INCOMING", "localhost", null));
        waitFor(() -> modem.commands.contains("LISTEN ON"));
        SessionConfig caller = store(modem, kind + "_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("CONNECT N0CALL N0CALL")));
        waitFor(() -> !inOutbox(activity, "over " + kind));
        waitFor(() -> service.getSessionEntry(caller) == null);
        return caller;
    }

    @Test
    public void callsReachTheListenerAndAnUnansweredCallEnds() throws Exception {
        SessionConfig caller = callReachesTheListener(hf, "VARA_HF");
        callReachesTheListener(fm, "VARA_FM");

        // the HF caller again, now to a station nobody listens as
        queue(activity, "X1ABC", "kept");
        caller.settings.put("vara_rms_address", "X1ABC");
        activity.getLogRepository().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getLogRepository().getSession(caller.rowId).settings.get("vara_rms_address")));
        start(caller);
        waitFor(() -> hf.commands.contains("CONNECT N0CALL X1ABC"));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox(activity, "kept"));
    }
}
