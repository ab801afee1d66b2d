package com.prisavia.woad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.prisavia.service.WoADService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The other station of TelnetP2pTest and PacketSessionTest: a second instance of the app, in a JVM
 * of its own (its own database and service), started by that test. As AA1AAA it listens (session
 * kind p2p.protocol, telnet P2P by default) on the port p2p.port with the password "secret", or as
 * a packet listener on the KISS TNC at 127.0.0.1:p2p.port, and holds one message for BB2BBB; it
 * creates p2p.result + ".ready" once it listens, and writes the exchanged messages in its inbox and
 * its outbox count to the file p2p.result once the exchange is over. Not a test by itself.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class P2pStation {
    @Test
    public void listen() throws Exception {
        int port = Integer.parseInt(System.getProperty("p2p.port"));
        File result = new File(System.getProperty("p2p.result"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "AA1AAA").commit();

        MessageWithAttachments out = MessageWithAttachments.create(activity);
        out.message.from = "AA1AAA";
        out.message.to = "BB2BBB";
        out.message.subject = "from the listener";
        out.message.body = "Body of the listener's message";
        out.message.setStatus(1L);
        activity.getMessageRepository().saveMessage(out);

        SessionConfig listener = new SessionConfig();
        listener.name = "Listener";
        listener.protocol = System.getProperty("p2p.protocol", "TELNET_P2P_INCOMING");
        if (listener.protocol.startsWith("PACKET")) {
            listener.settings.put("packet_tnc_type", "KISS");
            listener.settings.put("kiss_tnc_connection_type", "TCPIP");
            listener.settings.put("packet_kiss_device_manufacturer", "KISS_GENERIC");
            listener.settings.put("tcpip_kiss_address", "127.0.0.1");
            listener.settings.put("tcpip_kiss_port", Integer.toString(port));
        } else {
            listener.settings.put("p2p_telnet_local_address", "127.0.0.1");
            listener.settings.put("p2p_telnet_local_port", Integer.toString(port));
            listener.settings.put("p2p_telnet_local_password", "secret");
            listener.settings.put("p2p_telnet_restrict_to", "");
        }
        activity.getLogRepository().addSession(listener);
        for (int i = 0; i < 1000 && listener.rowId == 0; i++) {
            Thread.sleep(10);
        }
        activity.startSession(listener);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(WoADService.class, intent).create().startCommand(0, 1);
        // listening: the caller may come
        String waiting = activity.getString(listener.protocol.startsWith("PACKET")
                ? R.string.msg_incoming_session_summary_vanilla : R.string.telnet_p2p_status_server);
        for (int i = 0; i < 3000 && !waiting.equals(activity.getLogRepository().getSession(listener.rowId).statusText); i++) {
            Thread.sleep(10);
        }
        assertTrue(new File(result.getPath() + ".ready").createNewFile());

        // until the caller's message is in and the own one is out
        List<MessageWithAttachments> inbox = null;
        for (int i = 0; i < 6000; i++) {
            inbox = AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L);
            boolean exchanged = inbox.stream().anyMatch(m -> m.message.subject.startsWith("from the"))
                    && activity.getMessageRepository().getOutboxMessages().isEmpty();
            // and the packet link is over (its server session, named after the caller, has gone)
            if (exchanged && ((List<SessionConfig>) WoADService.getSessions()).stream().noneMatch(s -> s.name.endsWith("(BB2BBB)")))
                break;
            Thread.sleep(10);
            // then the clock runs on for the AX.25 timers (T1 repeats a DISC left unanswered)
            ShadowLooper.idleMainLooper(exchanged ? 100 : 0, TimeUnit.MILLISECONDS);
        }
        String subjects = inbox.stream().filter(m -> m.message.subject.startsWith("from the")).map(m -> m.message.subject + " to " + m.message.to).collect(Collectors.joining("\n"));
        Files.write(result.toPath(), (subjects + "\noutbox " + activity.getMessageRepository().getOutboxMessages().size() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(result.length() > 0);
    }
}
