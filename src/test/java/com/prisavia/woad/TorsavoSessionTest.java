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
        modem = new TorsavoModemStandIn(0, 0);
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
        // The modem stays open: the app's torsavo readers do not stop at the end of a stream.
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The two ends use different address spellings so each gets its own modem connection. */
    private SessionConfig store(String protocol, String address, String target) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = protocol;
        session.protocol = protocol;
        session.settings.put("torsavo1_tnc_type", "TCPIP");
        session.settings.put("torsavo1_tcpip_address", address);
        session.settings.put("torsavo1_tcpip_command_port", Integer.toString(modem.getCommandPort()));
        session.settings.put("torsavo1_tcpip_data_port", Integer.toString(modem.getDataPort()));
        if (target != null) {
            session.settings.put("torsavo1_rms_address", target);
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

    @Test
    public void callReachesTheListenerAndACallToNobodyEnds() throws Exception {
        queue("N0CALL", "over torsavo");
        start(store("TORSAVO1_INCOMING", "localhost", null));
        waitFor(() -> modem.commands.contains("MYCALL N0CALL"));
        SessionConfig caller = store("TORSAVO1_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL N0CALL")));
        waitFor(() -> !inOutbox("over torsavo"));
        waitFor(() -> service.getSessionEntry(caller) == null);

        // the caller again, now to a station nobody is
        queue("X1ABC", "kept");
        caller.settings.put("torsavo1_rms_address", "X1ABC");
        activity.getLogRepository().updateSession(caller);
        waitFor(() -> "X1ABC".equals(activity.getLogRepository().getSession(caller.rowId).settings.get("torsavo1_rms_address")));
        start(caller);
        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL X1ABC")));
        waitFor(() -> service.getSessionEntry(caller) == null);
        assertTrue(inOutbox("kept"));
    }
}
