package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.open;
import static com.prisavia.woad.ScreenDriver.set;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

/**
 * Telnet P2P on 127.0.0.1: AA1AAA listens (incoming session), BB2BBB calls it (outgoing session),
 * each set up here on its Connection page.
 * With the listener in a second instance of the app (P2pStation, its own JVM and database), each
 * station's outbox message for the other ends in the other's inbox; a wrong password is refused
 * (both ends in this instance).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TelnetP2pTest {
    private MainActivity activity;
    private int port;

    @Before
    public void setUp() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void callsign(String call) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", call).commit();
    }

    private SessionConfig store(String name, String protocol, String... settings) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        // the database outlives a test in this JVM, and session names are unique
        session.name = name + " " + port;
        session.protocol = protocol;
        for (int i = 0; i < settings.length; i += 2) {
            session.settings.put(settings[i], settings[i + 1]);
        }
        activity.getSessionStore().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    private List<MessageWithAttachments> inbox() {
        return AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L);
    }

    /** A new Telnet P2P session of the direction, named, its Connection page open. */
    private SessionFragment connectionPage(String name, int direction) throws Exception {
        SessionFragment editor = ScreenDriver.addSession(activity);
        set(editor, "session_name", name);
        set(editor, "session_protocol_type", "TELNET_P2P");
        set(editor, "session_protocol_direction", activity.getString(direction));
        open(editor, "protocol_settings_screen");
        return editor;
    }

    /** The listener as AA1AAA, set up on its Connection page, then the caller as BB2BBB with the given password. */
    private SessionConfig listenAndCall(String restrictTo, String password) throws Exception {
        callsign("AA1AAA");
        SessionFragment editor = connectionPage("Listener " + port, R.string.SESSION_PROTOCOL_DIRECTION_LISTENER);
        set(editor, "p2p_telnet_local_address", "127.0.0.1");
        set(editor, "p2p_telnet_local_port", Integer.toString(port));
        set(editor, "p2p_telnet_local_password", "secret");
        set(editor, "p2p_telnet_restrict_to", restrictTo);
        ScreenDriver.saveAndStart(activity, editor, "Listener " + port);
        int listener = activity.getContactViewModel().getSelectedId();
        String waiting = activity.getString(R.string.telnet_p2p_status_server);
        waitFor(() -> waiting.equals(activity.getSessionStore().getSession(listener).statusText));
        callsign("BB2BBB");
        SessionConfig caller = store("Caller", "TELNET_P2P_OUTGOING",
                "p2p_telnet_remote_address", "127.0.0.1", "p2p_telnet_remote_port", Integer.toString(port),
                "p2p_telnet_remote_password", password);
        ScreenDriver.startSession(activity, null, caller);
        return caller;
    }

    @Test
    public void eachOutboxReachesTheOtherInbox() throws Exception {
        File result = File.createTempFile("p2p", ".txt");
        result.delete();
        Process other = P2pStation.launch(result, "p2p.port=" + port);
        try {
            callsign("BB2BBB");
            ScreenDriver.queue(activity, "BB2BBB", "AA1AAA", "from the caller");
            SessionFragment editor = connectionPage("Caller " + port, R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING);
            set(editor, "p2p_telnet_remote_address", "127.0.0.1");
            set(editor, "p2p_telnet_remote_port", Integer.toString(port));
            set(editor, "p2p_telnet_remote_password", "secret");
            ScreenDriver.saveAndStart(activity, editor, "Caller " + port);

            waitFor(() -> inbox().stream().anyMatch(m -> "from the listener".equals(m.message.subject) && "BB2BBB".equals(m.message.to))
                    && activity.getMessageRepository().getOutboxMessages().isEmpty());
            P2pStation.assertExchanged(other, result, "from the caller");
        } finally {
            P2pStation.end(other, result);
        }
    }

    private boolean notified(int id, Object... args) {
        String expected = activity.getString(id, args);
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> expected.equals(n.extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ScreenDriver.queue(activity, "BB2BBB", "AA1AAA", "held back");
        SessionConfig caller = listenAndCall("", "wrong");
        waitFor(() -> notified(R.string.error_authentication_failed, "BB2BBB"));
        waitFor(() -> WoADService.getInstance().getSessionEntry(caller) == null);
        assertTrue(((List<MessageWithAttachments>) activity.getMessageRepository().getOutboxMessages()).stream()
                .anyMatch(m -> "held back".equals(m.message.subject)));
    }
}
