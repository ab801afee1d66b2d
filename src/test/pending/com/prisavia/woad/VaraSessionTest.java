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
 * listener (HF and FM), the outbox message goes across into the inbox and both ends close; a call
 * nobody answers (PENDING, CANCELPENDING, DISCONNECTED) ends the session with the outbox kept.
 * Pending until com.prisavia.service joins the build.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VaraSessionTest {
    private VaraModemStandIn modem;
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
        modem = new VaraModemStandIn(0, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    @After
    public void tearDown() throws Exception {
        modem.close();
    }

    /** A session of the kind; the two ends use different address spellings so each gets its own layer. */
    private SessionConfig store(String protocol, String address, String target) throws InterruptedException {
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
        activity.startSession(session);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (WoADService.getInstance() == null) {
            Robolectric.buildService(WoADService.class, intent).create().startCommand(0, 1);
        } else {
            WoADService.getInstance().onStartCommand(intent, 0, 2);
        }
    }

    private void outgoingReachesTheListener(String kind) throws Exception {
        MessageRepository repository = activity.getMessageRepository();
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.to = "N0CALL";
        out.message.subject = "over " + kind;
        out.message.body = "Body over " + kind;
        out.message.setStatus(1L);
        repository.saveMessage(out);

        SessionConfig listener = store(kind + "_INCOMING", "localhost", null);
        start(listener);
        waitFor(() -> modem.commands.contains("LISTEN ON"));
        SessionConfig caller = store(kind + "_OUTGOING", "127.0.0.1", "N0CALL");
        start(caller);

        waitFor(() -> modem.commands.stream().anyMatch(c -> c.startsWith("CONNECT N0CALL N0CALL")));
        waitFor(() -> repository.getOutboxMessages().isEmpty());
        waitFor(() -> AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L).stream()
                .anyMatch(m -> ("over " + kind).equals(((Message) m).subject)));
        waitFor(() -> WoADService.getInstance().getSessionEntry(caller) == null);
    }

    @Test
    public void hfCallReachesTheListenerAndTheMessageGoesAcross() throws Exception {
        outgoingReachesTheListener("VARA_HF");
    }

    @Test
    public void fmCallReachesTheListenerAndTheMessageGoesAcross() throws Exception {
        outgoingReachesTheListener("VARA_FM");
    }

    @Test
    public void unansweredCallEndsTheSessionAndKeepsTheOutbox() throws Exception {
        MessageRepository repository = activity.getMessageRepository();
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.to = "X1ABC";
        out.message.subject = "kept";
        out.message.body = "Body";
        out.message.setStatus(1L);
        repository.saveMessage(out);

        SessionConfig caller = store("VARA_HF_OUTGOING", "127.0.0.1", "X1ABC");
        start(caller);
        waitFor(() -> modem.commands.contains("CONNECT N0CALL X1ABC"));
        waitFor(() -> WoADService.getInstance().getSessionEntry(caller) == null);
        assertEquals(1, repository.getOutboxMessages().size());
    }
}
