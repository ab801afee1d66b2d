package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import cms.CmsStandIn;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A telnet session to the CMS stand-in on 127.0.0.1 (relay mode), started from the app as the
 * session list starts it: the outbox goes to the stand-in, what it holds for the callsign comes
 * into the inbox, the session ends; a wrong password ends in the error the code reports; proposals
 * whose checksum does not zero their sum end the session unread.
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
        activity.getLogRepository().addSession(session);
        waitFor(() -> session.rowId != 0);
        return session;
    }

    @Test
    public void sessionSendsTheOutboxAndReceivesWhatIsQueued() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("callsign", "N0CALL").putString("winlink_password", "secret").commit();
        MessageRepository repository = activity.getMessageRepository();
        for (int i = 1; i <= 2; i++) {
            MessageWithAttachments out = MessageWithAttachments.create(activity);
            out.message.to = "X1ABC";
            out.message.subject = "out " + i;
            out.message.body = "Café, message " + i;
            out.message.setStatus(1L);
            repository.saveMessage(out);
        }
        assertEquals(2, repository.getOutboxMessages().size());
        SessionConfig session = storeSession("CMS");
        ScreenDriver.startSession(activity, null, session);

        File received = new File(cmsFolder, "received");
        waitFor(() -> received.list().length == 2);
        waitFor(() -> repository.findMessage("IN1AAAAAAAAA") != null && repository.findMessage("IN2AAAAAAAAA") != null);
        assertEquals(3L, repository.findMessage("IN1AAAAAAAAA").message.getStatus());
        assertEquals("Hello, café", repository.findMessage("IN1AAAAAAAAA").message.body);
        waitFor(() -> repository.getOutboxMessages().isEmpty());
        waitFor(() -> WoADService.getInstance().getSessionEntry(session) == null);
        assertEquals(0, new File(cmsFolder, "queue/N0CALL").list().length);
        String first = new String(Files.readAllBytes(received.listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(first, first.contains("Subject: out ") && first.contains("Café, message "));
        boolean delivered = false;
        for (android.app.Notification shown : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            delivered |= String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains("was delivered to the mailbox");
        }
        assertTrue(delivered);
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
            activity.getLogRepository().addSession(session);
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
