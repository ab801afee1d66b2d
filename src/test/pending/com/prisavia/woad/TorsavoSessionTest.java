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
 * reaches the app's own listener, the outbox message arrives in the inbox, NEWSTATE DISC ends the
 * caller; a call to nobody ends with the outbox kept. Pending until com.prisavia.service and the
 * transport registry (which registers the USB transport) join the build.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TorsavoSessionTest {
    private TorsavoModemStandIn modem;
    private MainActivity activity;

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

    @After
    public void tearDown() throws Exception {
        modem.close();
    }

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
        activity.startSession(session);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (WoADService.getInstance() == null) {
            Robolectric.buildService(WoADService.class, intent).create().startCommand(0, 1);
        } else {
            WoADService.getInstance().onStartCommand(intent, 0, 2);
        }
    }

    private void saveOutgoing(String to, String subject) {
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.to = to;
        out.message.subject = subject;
        out.message.body = "Body of " + subject;
        out.message.setStatus(1L);
        activity.getMessageRepository().saveMessage(out);
    }

    @Test
    public void callReachesTheListenerAndTheMessageGoesAcross() throws Exception {
        saveOutgoing("N0CALL", "over torsavo");
        SessionConfig listener = store("TORSAVO1_INCOMING", "localhost", null);
        start(listener);
        waitFor(() -> modem.commands.contains("MYCALL N0CALL"));
        SessionConfig caller = store("TORSAVO1_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL N0CALL")));
        waitFor(() -> activity.getMessageRepository().getOutboxMessages().isEmpty());
        waitFor(() -> AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L).stream()
                .anyMatch(m -> "over torsavo".equals(((Message) m).subject)));
        waitFor(() -> WoADService.getInstance().getSessionEntry(caller) == null);
    }

    @Test
    public void callToNobodyEndsTheSessionAndKeepsTheOutbox() throws Exception {
        saveOutgoing("X1ABC", "kept");
        SessionConfig caller = store("TORSAVO1_OUTGOING", "127.0.0.1", "X1ABC");
        start(caller);
        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("ARQCALL X1ABC")));
        waitFor(() -> WoADService.getInstance().getSessionEntry(caller) == null);
        assertEquals(1, activity.getMessageRepository().getOutboxMessages().size());
    }
}
