package com.prisavia.woad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prisavia.service.WoADService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import modemstandin.TwoPortModemStandIn;

/**
 * Drives the running app's screens in the message and contact tests: the screen shown, its
 * toolbar items, its fields, and a bounded wait for the repositories' background writes; and in
 * the session tests, the wait for a session and the sessions and messages they run through the
 * app (the modem sessions' ones through the modem stand-ins).
 */
final class ScreenDriver {
    private ScreenDriver() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void click(Fragment screen, int itemId) {
        MenuItem item = ((MenuFragmentBase) screen).getMenu().findItem(itemId);
        ((Toolbar.OnMenuItemClickListener) screen).onMenuItemClick(item);
        idle();
    }

    static void type(Fragment screen, int viewId, String text) {
        ((TextView) screen.requireView().findViewById(viewId)).setText(text);
    }

    /**
     * A non-empty file under the app's files folder whose name starts with the prefix, or null.
     */
    static java.io.File written(android.content.Context context, String prefix) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(context.getFilesDir().toPath())) {
            return paths.map(java.nio.file.Path::toFile)
                    .filter(f -> f.isFile() && f.getName().startsWith(prefix) && f.length() > 0)
                    .findFirst().orElse(null);
        }
    }

    static <T> T eventually(Callable<T> check) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(10);
        }
        assertTrue("not within 5 s", false);
        return null;
    }

    /** Up to 15 s, running the main looper, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(15, condition);
    }

    /** Up to the seconds given, running the main looper, until the condition holds. */
    static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An outbox message to the call. */
    static void queue(MainActivity activity, String to, String subject) {
        queue(activity, "", to, subject);
    }

    /** An outbox message from the one call to the other. */
    static void queue(MainActivity activity, String from, String to, String subject) {
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.from = from;
        out.message.to = to;
        out.message.subject = subject;
        out.message.body = "Body of " + subject;
        out.message.setStatus(1L);
        activity.getMessageRepository().saveMessage(out);
    }

    static boolean inOutbox(MainActivity activity, String subject) {
        return activity.getMessageRepository().getOutboxMessages().stream()
                .anyMatch(m -> subject.equals(((MessageWithAttachments) m).message.subject));
    }

    /** The messages a modem session test queued ("kept", "over ...") leave the store, which the next test shares. */
    static void removeQueued(MainActivity activity) {
        for (Object m : AppDatabase.getInstance(activity).messageDao().findByFlags(0L, 0L)) {
            String subject = ((MessageWithAttachments) m).message.subject;
            if ("kept".equals(subject) || (subject != null && subject.startsWith("over "))) {
                AppDatabase.getInstance(activity).messageDao().delete(((MessageWithAttachments) m).message);
            }
        }
    }

    /**
     * A stored modem session over TCP to the stand-in; prefix starts its settings' names ("vara_").
     * The two ends use different address spellings so each gets its own modem connection.
     */
    static SessionConfig storeModemSession(MainActivity activity, TwoPortModemStandIn<?> modem, String prefix,
            String protocol, String address, String target) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = protocol;
        session.protocol = protocol;
        session.settings.put(prefix + "tnc_type", "TCPIP");
        session.settings.put(prefix + "tcpip_address", address);
        session.settings.put(prefix + "tcpip_command_port", Integer.toString(modem.getCommandPort()));
        session.settings.put(prefix + "tcpip_data_port", Integer.toString(modem.getDataPort()));
        if (target != null) {
            session.settings.put(prefix + "rms_address", target);
        }
        activity.getLogRepository().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    /** Starts the session as the session list does; the service, created once as the system does, is returned. */
    static WoADService startSession(MainActivity activity, WoADService service, SessionConfig session) {
        activity.startSession(session);
        return started(activity, service);
    }

    /** The start command a screen sent reaches the service, created once as the system does; it is returned. */
    static WoADService started(MainActivity activity, WoADService service) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(WoADService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }
}
