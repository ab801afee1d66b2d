package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.frame;
import static com.prisavia.woad.ScreenDriver.runService;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.tapRow;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.LooperMode;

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
 * The terminals from the drawer, through their toolbars: the list adds, opens, duplicates, edits
 * and deletes a terminal; a telnet terminal started from the list connects to a line server this
 * test runs on 127.0.0.1, its console shows the line the server sends, sends the typed line and
 * stops; its log and the terminal list export and read back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TerminalTest {
    private MainActivity activity;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
        // the list the screens observe
        activity.getSessionStore().getTerminals().observeForever(list -> { });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private List<SessionConfig> terminals() {
        return (List<SessionConfig>) activity.getSessionStore().getTerminals().getValue();
    }

    private TerminalsFragment openList() throws Exception {
        activity.onDrawerItemSelected(R.id.drawer_terminals);
        return (TerminalsFragment) eventually(() -> shown(activity) instanceof TerminalsFragment ? shown(activity) : null);
    }

    /** Clicks the toolbar item, which must be enabled. */
    private static void use(MenuFragmentBase screen, int itemId) {
        assertTrue(screen.getMenu().findItem(itemId).isEnabled());
        click(screen, itemId);
    }

    @Test
    public void listAddsDuplicatesEditsAndDeletes() throws Exception {
        TerminalsFragment list = openList();
        // the database outlives a test in this JVM: count from what is there
        waitFor(() -> terminals() != null);
        int before = terminals().size();
        // add two: each a new terminal, opened in its editor
        for (int i = 1; i <= 2; i++) {
            use(list, R.id.newItem);
            assertTrue(shown(activity) instanceof TerminalFragment);
            activity.onBackPressed();
            list = (TerminalsFragment) shown(activity);
        }
        waitFor(() -> terminals().size() == before + 2);
        // open the second from the list and name it there
        SessionConfig second = terminals().stream().max((a, b) -> a.rowId - b.rowId).get();
        tapRow(list, R.id.sessions, second.name);
        use(list, R.id.open);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Node " + second.rowId).commit();
        use((TerminalFragment) shown(activity), R.id.save);
        waitFor(() -> terminals().stream().anyMatch(t -> t.rowId == second.rowId && ("Node " + second.rowId).equals(t.name)));
        activity.onBackPressed();
        list = (TerminalsFragment) shown(activity);
        frame();
        // duplicate it, then delete the copy
        use(list, R.id.duplicate);
        waitFor(() -> terminals().size() == before + 3);
        SessionConfig copy = terminals().stream().max((a, b) -> a.rowId - b.rowId).get();
        assertEquals(activity.getString(R.string.duplicate_session_name, "Node " + second.rowId), copy.name);
        tapRow(list, R.id.sessions, copy.name);
        use(list, R.id.delete);
        waitFor(() -> terminals().size() == before + 2);
    }

    @Test
    public void terminalReceivesSendsDisconnectsAndExports() throws Exception {
        SessionConfig terminal = new SessionConfig(true);
        terminal.name = "Echo " + server.getLocalPort();
        terminal.protocol = "TELNET_TERMINAL";
        terminal.settings.put("terminal_telnet_address", "127.0.0.1");
        terminal.settings.put("terminal_telnet_port", Integer.toString(server.getLocalPort()));
        terminal.settings.put("terminal_telnet_ssl", "false");
        activity.getSessionStore().addSession(terminal);
        waitFor(() -> terminal.rowId != 0);

        // start from the list: it connects and the console shows
        TerminalsFragment screen = openList();
        tapRow(screen, R.id.sessions, terminal.name);
        use(screen, R.id.start);
        WoADService service = runService(activity, null);
        TerminalSessionFragment console = (TerminalSessionFragment) shown(activity);
        server.setSoTimeout(10000);
        Socket peer = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = peer.getOutputStream();

        // the line the server sends shows in the log
        out.write("Welcome to the node\r".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        waitFor(() -> activity.getTerminalLogLoader().getTerminalLogEntries(terminal.rowId).stream()
                .anyMatch(e -> e.flags == 1 && e.text.equals("Welcome to the node")));

        // typed text reaches the server
        EditText input = console.getView().findViewById(R.id.editText);
        input.setText("info");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runService(activity, service);
        peer.setSoTimeout(10000);
        assertEquals("info", in.readLine().replace("\r", ""));

        // the console's Stop disconnects; its Start is offered again
        waitFor(() -> console.getMenu().findItem(R.id.stop).isEnabled());
        use(console, R.id.stop);
        runService(activity, service);
        assertEquals(-1, peer.getInputStream().read());
        waitFor(() -> console.getMenu().findItem(R.id.start).isEnabled());

        // the log and the terminals export and read back; Back leaves the console for the list
        use(console, R.id.exportLog);
        File log = eventually(() -> ScreenDriver.written(activity, "WoAD_terminal_log_"));
        use(console, R.id.back);
        use((TerminalsFragment) shown(activity), R.id.export);
        File list = eventually(() -> ScreenDriver.written(activity, "WoAD_terminals_"));
        String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(logText.contains(activity.getString(R.string.terminal_log_received, "Welcome to the node")));
        assertTrue(logText.contains(activity.getString(R.string.terminal_log_transmitted, "info\r")));
        String listText = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        assertTrue(listText.contains("<terminal name=\"" + terminal.name + "\" protocol=\"TELNET_TERMINAL\""));
        assertTrue(listText.contains("terminal_telnet_port=\"" + server.getLocalPort() + "\""));
    }
}
