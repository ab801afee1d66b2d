package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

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

    /** The messages this test queued leave the store, which the next test shares. */
    private void removeQueued() {
        for (Object m : AppDatabase.getInstance(activity).messageDao().findByFlags(0L, 0L)) {
            String subject = ((MessageWithAttachments) m).message.subject;
            if ("kept".equals(subject) || (subject != null && subject.startsWith("over "))) {
                AppDatabase.getInstance(activity).messageDao().delete(((MessageWithAttachments) m).message);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        removeQueued();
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

    /** A session of the kind; the two ends use different address spellings so each gets its own layer. */
    private SessionConfig store(VaraModemStandIn modem, String protocol, String address, String target) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = protocol;
        session.protocol = protocol;
        session.settings.put("vara_tnc_type", "TCPIP");
        session.settings.put("vara_tcpip_address", address);
        session.settings.put("vara_tcpip_command_port", Integer.toString(modem.getCommandPort()));
        session.settings.put("vara_tcpip_data_port", Integer.toString(modem.getDataPort()));
        if (target != null) {
            session.settings.put("vara_rms_address", target);
        }
        activity.getLogRepository().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    private void start(SessionConfig session) {
        started.add(session);
        activity.startSession(session);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(WoADService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
    }

    private boolean inOutbox(String subject) {
        return activity.getMessageRepository().getOutboxMessages().stream()
                .anyMatch(m -> subject.equals(((MessageWithAttachments) m).message.subject));
    }

    private void queue(String to, String subject) {
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.to = to;
        out.message.subject = subject;
        out.message.body = "Body of " + subject;
        out.message.setStatus(1L);
        activity.getMessageRepository().saveMessage(out);
    }

    private SessionConfig callReachesTheListener(VaraModemStandIn modem, String kind) throws Exception {
        queue("N0CALL", "over " + kind);
        start(store(modem, kind + "_INCOMING", "localhost", null));
        waitFor(() -> modem.commands.contains("LISTEN ON"));
        SessionConfig caller = store(modem, kind + "_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("CONNECT N0CALL N0CALL")));
        waitFor(() -> !inOutbox("over " + kind));
        waitFor(() -> service.getSessionEntry(caller) == null);
        return caller;
    }

    @Test
    public void callsReachTheListenerAndAnUnansweredCallEnds() throws Exception {
        SessionConfig caller = callReachesTheListener(hf, "VARA_HF");
        callReachesTheListener(fm, "VARA_FM");

        // the HF caller again, now to a station nobody listens as
        queue("X1ABC", "kept");
        caller.settings.put("vara_rms_address", "X1ABC");
        activity.getLogRepository().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getLogRepository().getSession(caller.rowId).settings.get("vara_rms_address")));
        start(caller);
        waitFor(() -> hf.commands.contains("CONNECT N0CALL X1ABC"));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox("kept"));
    }
}
