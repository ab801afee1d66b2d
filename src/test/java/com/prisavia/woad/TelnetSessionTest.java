package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.open;
import static com.prisavia.woad.ScreenDriver.page;
import static com.prisavia.woad.ScreenDriver.set;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import cms.CmsStandIn;
import com.sun.net.httpserver.HttpServer;
import settings.telnet.WinlinkTelnetRmsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A telnet session to the CMS stand-in on 127.0.0.1 (relay mode), set up on its Connection page
 * and started from the session list: the outbox goes to the stand-in, what it holds for the
 * callsign comes into the inbox, the session ends; the mesh node list, filled from a node on
 * 127.0.0.1, sets the relay; a wrong password ends in the error the code reports; proposals whose
 * checksum does not zero their sum end the session unread.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TelnetSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CmsStandIn cms;
    private File cmsFolder;
    private MainActivity activity;

    private static String message(String mid, String subject, String body) {
        return "MID: " + mid + "\r\nDate: 2026/12/15 01:00\r\nFrom: SERVER\r\nTo: N0CALL\r\nSubject: " + subject
                + "\r\nBody: " + body.length() + "\r\n\r\n" + body + "\r\n";
    }

    @Before
    public void setUp() throws Exception {
        cmsFolder = folder.newFolder();
        File queue = new File(cmsFolder, "queue/N0CALL");
        queue.mkdirs();
        Files.write(new File(queue, "1").toPath(), message("IN1AAAAAAAAA", "first in", "Hello, café").getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(queue, "2").toPath(), message("IN2AAAAAAAAA", "second in", "Hello two").getBytes(StandardCharsets.ISO_8859_1));
        cms = new CmsStandIn(0, cmsFolder, "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        cms.close();
    }

    /** A CMS session through the relay setting, stored as the session list stores it. */
    private SessionConfig storeSession(String name) throws InterruptedException {
        SessionConfig session = new SessionConfig();
        session.name = name;
        session.protocol = "TELNET_WINLINK";
        session.settings.put("winlink_telnet_rms_relay", "true");
        session.settings.put("winlink_telnet_rms_relay_address", "127.0.0.1");
        session.settings.put("winlink_telnet_rms_relay_port", Integer.toString(cms.getPort()));
        activity.getSessionStore().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    /** Drawer Sessions, Add, the new session (a CMS one) named, its Connection page opened with the relay on. */
    private SessionFragment connectionPage(String name) throws Exception {
        SessionFragment editor = ScreenDriver.addSession(activity);
        set(editor, "session_name", name);
        open(editor, "protocol_settings_screen");
        assertTrue(page(editor) instanceof WinlinkTelnetRmsSettings);
        open(editor, "winlink_telnet_rms_relay");
        return editor;
    }

    @Test
    public void sessionSetUpOnItsConnectionPageSendsTheOutboxAndReceivesWhatIsQueued() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("callsign", "N0CALL").putString("winlink_password", "secret").commit();
        MessageRepository repository = activity.getMessageRepository();
        for (int i = 1; i <= 2; i++) {
            MessageWithAttachments out = MessageWithAttachments.create(activity);
            out.message.to = "X1ABC";
            out.message.subject = "out é" + i;
            out.message.body = "Café, message " + i;
            out.message.setStatus(1L);
            repository.saveMessage(out);
        }
        assertEquals(2, repository.getOutboxMessages().size());
        SessionFragment editor = connectionPage("CMS relay");
        set(editor, "winlink_telnet_rms_relay_address", "127.0.0.1");
        set(editor, "winlink_telnet_rms_relay_port", Integer.toString(cms.getPort()));
        WoADService service = ScreenDriver.saveAndStart(activity, editor, "CMS relay");
        int picked = activity.getContactViewModel().getSelectedId();

        File received = new File(cmsFolder, "received");
        waitFor(() -> received.list().length == 2);
        waitFor(() -> repository.findMessage("IN1AAAAAAAAA") != null && repository.findMessage("IN2AAAAAAAAA") != null);
        assertEquals(3L, repository.findMessage("IN1AAAAAAAAA").message.getStatus());
        assertEquals("Hello, café", repository.findMessage("IN1AAAAAAAAA").message.body);
        waitFor(() -> repository.getOutboxMessages().isEmpty());
        waitFor(() -> service.getSessionById(picked) == null);
        assertEquals(0, new File(cmsFolder, "queue/N0CALL").list().length);
        String first = new String(Files.readAllBytes(received.listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(first, first.contains("Subject: out é") && first.contains("Café, message "));
        boolean delivered = false;
        for (android.app.Notification shown : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            delivered |= String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains("was delivered to the mailbox");
        }
        assertTrue(delivered);
    }

    @Test
    public void meshNodeListFillsAndPicksTheRelay() throws Exception {
        // a mesh node of our own on 127.0.0.1 (the app asks a node on port 8080) that knows one CMS relay
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        byte[] services = "{\"services\":[{\"name\":\"Winlink relay\",\"link\":\"http://127.0.0.1:8772/\"}]}".getBytes(StandardCharsets.UTF_8);
        node.createContext("/cgi-bin/sysinfo.json", exchange -> {
            exchange.sendResponseHeaders(200, services.length);
            exchange.getResponseBody().write(services);
            exchange.close();
        });
        node.start();
        try {
            SessionFragment editor = connectionPage("Mesh relay");
            open(editor, "winlink_telnet_aredn_select");
            set(editor, "winlink_telnet_aredn_master_node", "127.0.0.1");
            open(editor, "winlink_telnet_aredn_nodes_update");
            PreferenceFragmentCompat mesh = page(editor);
            ListPreference nodes = mesh.findPreference("winlink_telnet_aredn_nodes");
            waitFor(() -> nodes.getEntries() != null && nodes.getEntries().length == 1);
            assertEquals("Winlink relay", nodes.getEntries()[0].toString());
            assertNotEquals(activity.getString(R.string.standard_not_set), mesh.findPreference("winlink_telnet_aredn_nodes_last_updated").getSummary().toString());
            // picking the node sets the relay the Connection page shows
            set(editor, "winlink_telnet_aredn_nodes", "127.0.0.1:8772");
            activity.onBackPressed();
            assertEquals("127.0.0.1", page(editor).findPreference("winlink_telnet_rms_relay_address").getSummary().toString());
            assertEquals("8772", page(editor).findPreference("winlink_telnet_rms_relay_port").getSummary().toString());
        } finally {
            node.stop(0);
        }
    }

    @Test
    public void wrongPasswordEndsInTheRemoteError() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("callsign", "N0CALL").putString("winlink_password", "wrong").commit();
        SessionConfig session = storeSession("CMS, wrong password");
        ScreenDriver.startSession(activity, null, session);

        waitFor(() -> WoADService.getInstance() != null && WoADService.getInstance().getSessionEntry(session) == null);
        String expected = activity.getString(R.string.error_remote_error,
                "Secure login failed - account password does not match. - Disconnecting");
        waitFor(() -> shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().stream()
                .anyMatch(n -> expected.equals(n.extras.getString(android.app.Notification.EXTRA_TEXT))));
        assertEquals(2, new File(cmsFolder, "queue/N0CALL").list().length);
    }
    /** Reads one CR-ended line the app sends. */
    private static String readLine(java.io.InputStream in) throws java.io.IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\r'; c = in.read()) {
            if (c < 0) throw new java.io.EOFException();
            line.append((char) c);
        }
        return line.toString();
    }

    @Test
    public void proposalsWithAWrongChecksumEndTheSession() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
        // a scripted mail server whose proposal checksum is off by one
        try (java.net.ServerSocket peer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread script = new Thread(() -> {
                try (java.net.Socket socket = peer.accept()) {
                    java.io.InputStream in = socket.getInputStream();
                    java.io.OutputStream out = socket.getOutputStream();
                    out.write("Callsign :\r".getBytes());
                    readLine(in);
                    out.write("Password :\r".getBytes());
                    readLine(in);
                    out.write("[Peer-1.0-B2FHM$]\rCMS>\r".getBytes());
                    while (!readLine(in).startsWith("FF")) { }
                    String proposal = "FC EM ABCDEFGHIJKL 100 50 0\r";
                    long sum = 0;
                    for (char c : proposal.toCharArray()) sum += c;
                    out.write((proposal + String.format("F> %02X\r", (-sum + 1) & 0xFF)).getBytes());
                    while (in.read() >= 0) { }
                } catch (java.io.IOException ignored) {
                }
            });
            script.start();
            SessionConfig session = new SessionConfig();
            session.name = "Peer";
            session.protocol = "TELNET_WINLINK";
            session.settings.put("winlink_telnet_rms_relay", "true");
            session.settings.put("winlink_telnet_rms_relay_address", "127.0.0.1");
            session.settings.put("winlink_telnet_rms_relay_port", Integer.toString(peer.getLocalPort()));
            activity.getSessionStore().addSession(session);
            waitFor(() -> session.rowId != 0);
            ScreenDriver.startSession(activity, null, session);

            String expected = activity.getString(R.string.error_invalid_proposal_checksum);
            waitFor(() -> shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                    .getAllNotifications().stream()
                    .anyMatch(n -> expected.equals(n.extras.getString(android.app.Notification.EXTRA_TEXT))));
            waitFor(() -> WoADService.getInstance().getSessionEntry(session) == null);
            script.join(5000);
            assertEquals(null, activity.getMessageRepository().findMessage("ABCDEFGHIJKL"));
        }
    }
}
