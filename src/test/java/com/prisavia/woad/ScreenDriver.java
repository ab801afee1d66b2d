package com.prisavia.woad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.prisavia.service.WoADService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import modemstandin.TwoPortModemStandIn;

/**
 * Drives the running app's screens in the message and contact tests: the screen shown, its
 * toolbar items, its fields, a list's rows, the pickers' rows, and a bounded wait for the
 * repositories' background writes; and in the session tests, the session editor's steps, the wait
 * for a session and the sessions and messages they run through the app (the modem sessions' ones
 * through the modem stand-ins).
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

    /** A frame goes by: lists draw their rows, menus follow what they bound. */
    static void frame() {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Taps the row of the screen's list (a RecyclerView of table rows) that shows the text. */
    static void tapRow(Fragment screen, int listId, String text) throws InterruptedException {
        androidx.recyclerview.widget.RecyclerView rows = screen.requireView().findViewById(listId);
        android.view.View[] row = new android.view.View[1];
        waitFor(5, () -> {
            frame();
            for (int i = 0; i < rows.getChildCount(); i++) {
                android.view.ViewGroup cells = (android.view.ViewGroup) rows.getChildAt(i);
                for (int c = 0; c < cells.getChildCount(); c++) {
                    if (text.equals(((TextView) cells.getChildAt(c)).getText().toString())) row[0] = cells;
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        frame();
    }

    static void type(Fragment screen, int viewId, String text) {
        ((TextView) screen.requireView().findViewById(viewId)).setText(text);
    }

    /** The settings page the session editor shows. */
    static PreferenceFragmentCompat page(SessionFragment editor) {
        idle();
        return (PreferenceFragmentCompat) editor.getChildFragmentManager().findFragmentById(R.id.fragment_page_settings);
    }

    /** The row of a picker's list that reads the text. */
    static View row(LinearLayout rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().trim().equals(text))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The settings row's folder picker: the named folder opened and selected. */
    static void pickFolder(PreferenceFragmentCompat screen, String key, String folder) {
        screen.findPreference(key).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        row(dialog.findViewById(R.id.browser_list), folder).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        queue(activity, from, to, subject, "Body of " + subject);
    }

    /** An outbox message whose body is letters at random: compressed, longer than one 256-byte data frame. */
    static void queueLong(MainActivity activity, String from, String to, String subject) {
        StringBuilder body = new StringBuilder();
        java.util.Random random = new java.util.Random(subject.length());
        for (int i = 0; i < 1000; i++) {
            body.append((char) ('a' + random.nextInt(26)));
        }
        queue(activity, from, to, subject, body.toString());
    }

    private static void queue(MainActivity activity, String from, String to, String subject, String body) {
        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.from = from;
        out.message.to = to;
        out.message.subject = subject;
        out.message.body = body;
        out.message.setStatus(1L);
        activity.getMessageRepository().saveMessage(out);
    }

    static boolean inOutbox(MainActivity activity, String subject) {
        return activity.getMessageRepository().getOutboxMessages().stream()
                .anyMatch(m -> subject.equals(((MessageWithAttachments) m).message.subject));
    }

    /** Closes the database, whose object outlives a test's application, so the next test opens its own. */
    static void closeDatabase() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    /** A modem session's settings for the modem program at the ports on 127.0.0.1; prefix starts their names ("vara_"). */
    static java.util.Map<String, String> modemSettings(String prefix, Object commandPort, Object dataPort) {
        return java.util.Map.of(prefix + "tnc_type", "TCPIP", prefix + "tcpip_address", "127.0.0.1",
                prefix + "tcpip_command_port", commandPort.toString(), prefix + "tcpip_data_port", dataPort.toString());
    }

    /** A stored modem session over TCP to the stand-in; prefix starts its settings' names ("vara_"). */
    static SessionConfig storeModemSession(MainActivity activity, TwoPortModemStandIn<?> modem, String prefix,
            String protocol, String target) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = protocol;
        session.protocol = protocol;
        session.settings.putAll(modemSettings(prefix, modem.getCommandPort(), modem.getDataPort()));
        if (target != null) {
            session.settings.put(prefix + "rms_address", target);
        }
        activity.getSessionStore().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    /** Drawer Sessions, Add: the new session's editor. */
    static SessionFragment addSession(MainActivity activity) throws Exception {
        activity.onDrawerItemSelected(R.id.drawer_sessions);
        click(eventually(() -> shown(activity) instanceof SessionsFragment ? shown(activity) : null), R.id.action_add_new);
        return (SessionFragment) eventually(() -> shown(activity) instanceof SessionFragment ? shown(activity) : null);
    }

    /** Sets a text or list row of the editor's page as its dialog does: the listener, then the value kept. */
    static void set(SessionFragment editor, String key, String value) {
        androidx.preference.Preference row = page(editor).findPreference(key);
        assertTrue(key, row.callChangeListener(value));
        if (row instanceof ListPreference) {
            ((ListPreference) row).setValue(value);
        } else {
            ((androidx.preference.EditTextPreference) row).setText(value);
        }
        idle();
    }

    /** Clicks a row of the editor's page (a switch, or one that opens a page). */
    static void open(SessionFragment editor, String key) {
        page(editor).findPreference(key).performClick();
    }

    /**
     * Saves the edited session, goes back to the session list, picks the session there by its name
     * and starts it; the service, created as the system does, is returned.
     */
    static WoADService saveAndStart(MainActivity activity, SessionFragment editor, String name) throws Exception {
        click(editor, R.id.action_edit_save);
        for (int i = 0; i < 5 && !(shown(activity) instanceof SessionsFragment); i++) {
            activity.onBackPressed();
        }
        SessionsFragment list = (SessionsFragment) shown(activity);
        tapRow(list, R.id.recyclerView, name);
        assertTrue(list.getMenu().findItem(R.id.action_start).isEnabled());
        click(list, R.id.action_start);
        return runService(activity, null);
    }

    /** Starts the session as the session list does; the service, created once as the system does, is returned. */
    static WoADService startSession(MainActivity activity, WoADService service, SessionConfig session) {
        activity.startSession(session);
        return runService(activity, service);
    }

    /** Hands the service the next intent the app sent; the service, created once as the system does, is returned. */
    static WoADService runService(MainActivity activity, WoADService service) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(WoADService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }
}
