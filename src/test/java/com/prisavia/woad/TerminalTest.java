package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The terminals from the drawer: the list adds, duplicates, edits and deletes a terminal; a telnet
 * terminal connects to a line server this test runs on 127.0.0.1, shows the line the server sends,
 * sends the typed line, disconnects; its log and the terminal list export and read back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TerminalTest {
    private MainActivity activity;
    private ServerSocket server;
    private ServiceController<WoADService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
        // the list the screens observe
        activity.getLogRepository().getTerminals().observeForever(list -> { });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private List<SessionConfig> terminals() {
        return (List<SessionConfig>) activity.getLogRepository().getTerminals().getValue();
    }

    private TerminalsFragment openList() throws InterruptedException {
        activity.onDrawerItemSelected(R.id.drawer_terminals);
        ShadowLooper.idleMainLooper();
        TerminalsFragment list = (TerminalsFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TerminalsFragment).findFirst().orElse(null);
        assertNotNull(list);
        return list;
    }

    /** Hands the intent the app sent to the service, created once as the system does. */
    private void runService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(WoADService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    @Test
    public void listAddsDuplicatesEditsAndDeletes() throws Exception {
        TerminalsFragment list = openList();
        // the database outlives a test in this JVM: count from what is there
        waitFor(() -> terminals() != null);
        int before = terminals().size();
        // add: a new terminal, opened in its editor
        assertTrue(list.onMenuItemClick(new RoboMenuItem(R.id.newItem)));
        waitFor(() -> terminals().size() == before + 1);
        SessionConfig first = terminals().stream().max((a, b) -> a.rowId - b.rowId).get();
        // edit: the editor writes the name through the preferences
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Node").commit();
        TerminalFragment editor = (TerminalFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TerminalFragment).findFirst().orElse(null);
        assertNotNull(editor);
        assertTrue(editor.onMenuItemClick(new RoboMenuItem(R.id.save)));
        waitFor(() -> terminals().stream().anyMatch(t -> t.rowId == first.rowId && "Node".equals(t.name)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // duplicate the selected terminal, then delete the copy
        activity.getSessionViewModel().setPendingSortColumn(first.rowId);
        assertTrue(list.onMenuItemClick(new RoboMenuItem(R.id.duplicate)));
        waitFor(() -> terminals().size() == before + 2);
        SessionConfig copy = terminals().stream().max((a, b) -> a.rowId - b.rowId).get();
        assertEquals(activity.getString(R.string.duplicate_session_name, "Node"), copy.name);
        activity.getSessionViewModel().setPendingSortColumn(copy.rowId);
        assertTrue(list.onMenuItemClick(new RoboMenuItem(R.id.delete)));
        waitFor(() -> terminals().size() == before + 1);
    }

    @Test
    public void terminalReceivesSendsDisconnectsAndExports() throws Exception {
        SessionConfig terminal = new SessionConfig(true);
        terminal.name = "Echo " + server.getLocalPort();
        terminal.protocol = "TELNET_TERMINAL";
        terminal.settings.put("terminal_telnet_address", "127.0.0.1");
        terminal.settings.put("terminal_telnet_port", Integer.toString(server.getLocalPort()));
        terminal.settings.put("terminal_telnet_ssl", "false");
        activity.getLogRepository().addSession(terminal);
        waitFor(() -> terminal.rowId != 0);

        // connect
        activity.startTerminalSession(terminal);
        runService();
        server.setSoTimeout(10000);
        Socket peer = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = peer.getOutputStream();

        // the line the server sends shows in the log
        TerminalSessionFragment console = new TerminalSessionFragment(terminal);
        activity.pushFragment(console, null);
        ShadowLooper.idleMainLooper();
        out.write("Welcome to the node\r".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        waitFor(() -> activity.getLocationRepository().getTerminalLogEntries(terminal.rowId).stream()
                .anyMatch(e -> e.flags == 1 && e.text.equals("Welcome to the node")));

        // typed text reaches the server
        EditText input = console.getView().findViewById(R.id.editText);
        input.setText("info");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runService();
        peer.setSoTimeout(10000);
        assertEquals("info", in.readLine().replace("\r", ""));

        // disconnect
        activity.stopSession(terminal);
        runService();
        assertEquals(-1, peer.getInputStream().read());
        waitFor(() -> WoADService.getInstance().getSessionEntry(terminal) == null);

        // the log and the terminals export and read back
        new TerminalLogExportTask(terminal.rowId).startExport(activity);
        new TerminalsXmlExporter().startExport(activity);
        File dir = activity.getFilesDir();
        waitFor(() -> dir.list((d, n) -> n.startsWith("WoAD_terminal_log_")).length == 1
                && dir.list((d, n) -> n.startsWith("WoAD_terminals_")).length == 1);
        File log = dir.listFiles((d, n) -> n.startsWith("WoAD_terminal_log_"))[0];
        File list = dir.listFiles((d, n) -> n.startsWith("WoAD_terminals_"))[0];
        waitFor(() -> log.length() > 0 && list.length() > 0);
        String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(logText.contains(activity.getString(R.string.terminal_log_received, "Welcome to the node")));
        assertTrue(logText.contains(activity.getString(R.string.terminal_log_transmitted, "info\r")));
        String listText = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        assertTrue(listText.contains("<terminal name=\"" + terminal.name + "\" protocol=\"TELNET_TERMINAL\""));
        assertTrue(listText.contains("terminal_telnet_port=\"" + server.getLocalPort() + "\""));
    }
}
