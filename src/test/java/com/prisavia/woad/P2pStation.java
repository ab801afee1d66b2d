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
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The other station of TelnetP2pTest: a second instance of the app, in a JVM of its own (its own
 * database and service), started by that test. As AA1AAA it listens on the port p2p.port with the
 * password "secret", holds one message for BB2BBB; it creates p2p.result + ".ready" once it listens,
 * and writes the exchanged messages in its inbox and its outbox count to the file p2p.result once
 * the exchange is over. With p2p.tnc (a port of HostModeTncStandIn) it listens through that
 * host-mode TNC instead (HostModeSessionTest), with p2p.kiss (a port of KissTncStandIn) as a packet
 * listener on that KISS TNC (PacketSessionTest), with p2p.vara or p2p.torsavo (the ports of a modem
 * stand-in) as a VARA or torsavo listener (VaraSessionTest, TorsavoSessionTest). Not a test by
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class P2pStation {

    /**
     * Runs this station in a JVM of its own with the test's class path and the given system
     * properties ("p2p.port=0" ...), writing to result, and waits until it listens.
     */
    static Process launch(File result, String... properties) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dp2p.result=" + result.getPath()));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.add("org.junit.runner.JUnitCore");
        command.add(P2pStation.class.getName());
        Process other = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(result.getPath() + ".log")).start();
        File ready = new File(result.getPath() + ".ready");
        for (int i = 0; i < 1200 && !ready.exists() && other.isAlive(); i++) {
            Thread.sleep(100);
        }
        if (!ready.exists()) {
            end(other, result);
        }
        assertTrue(ready.exists());
        return other;
    }

    /** Waits for the station's end: the caller's message of that subject is in its inbox and its own outbox went out. */
    static void assertExchanged(Process other, File result, String subject) throws Exception {
        assertTrue(other.waitFor(60, TimeUnit.SECONDS));
        String theirs = new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
        assertTrue(theirs, theirs.contains(subject + " to AA1AAA\n"));
        assertTrue(theirs, theirs.endsWith("outbox 0\n"));
    }

    /** Ends the station and deletes its result, ready and log files. */
    static void end(Process other, File result) {
        other.destroy();
        for (String suffix : new String[] {"", ".ready", ".log"}) {
            new File(result.getPath() + suffix).delete();
        }
    }
    @Test
    public void listen() throws Exception {
        int port = Integer.parseInt(System.getProperty("p2p.port"));
        File result = new File(System.getProperty("p2p.result"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "AA1AAA").commit();

        ScreenDriver.queue(activity, "AA1AAA", "BB2BBB", "from the listener");

        SessionConfig listener = new SessionConfig();
        listener.name = "Listener";
        listener.protocol = "TELNET_P2P_INCOMING";
        listener.settings.put("p2p_telnet_local_address", "127.0.0.1");
        listener.settings.put("p2p_telnet_local_port", Integer.toString(port));
        listener.settings.put("p2p_telnet_local_password", "secret");
        listener.settings.put("p2p_telnet_restrict_to", "");
        String tnc = System.getProperty("p2p.tnc");
        if (tnc != null) {
            listener.protocol = "SOLNOVEX_INCOMING";
            listener.settings.putAll(HostModeSessionTest.tncSettings(Integer.parseInt(tnc)));
        }
        String kiss = System.getProperty("p2p.kiss");
        if (kiss != null) {
            listener.protocol = "PACKET_INCOMING";
            listener.settings.putAll(PacketSessionTest.kissSettings(Integer.parseInt(kiss)));
        }
        // a modem program's stand-in: "VARA_HF:<command port>:<data port>" (or VARA_FM), "<command port>:<data port>"
        String vara = System.getProperty("p2p.vara");
        if (vara != null) {
            String[] modem = vara.split(":");
            listener.protocol = modem[0] + "_INCOMING";
            listener.settings.putAll(ScreenDriver.modemSettings("vara_", modem[1], modem[2]));
        }
        String torsavo = System.getProperty("p2p.torsavo");
        if (torsavo != null) {
            String[] modem = torsavo.split(":");
            listener.protocol = "TORSAVO1_INCOMING";
            listener.settings.putAll(ScreenDriver.modemSettings("torsavo1_", modem[0], modem[1]));
        }
        activity.getSessionStore().addSession(listener);
        for (int i = 0; i < 1000 && listener.rowId == 0; i++) {
            Thread.sleep(10);
        }
        activity.startSession(listener);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(WoADService.class, intent).create().startCommand(0, 1);
        // listening (a modem listener: running, the test sees its modem commands): the caller may come
        String waiting = activity.getString(kiss != null ? R.string.msg_incoming_session_summary_vanilla
                : tnc == null ? R.string.telnet_p2p_status_server : R.string.solnovex_tnc_settings_session_listening);
        java.util.function.BooleanSupplier listening = vara != null || torsavo != null
                ? () -> activity.getSessionStore().getSession(listener.rowId).state == SessionConfig.SessionState.RUNNING
                : () -> waiting.equals(activity.getSessionStore().getSession(listener.rowId).statusText);
        for (int i = 0; i < 3000 && !listening.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("not listening", listening.getAsBoolean());
        assertTrue(new File(result.getPath() + ".ready").createNewFile());

        // until the caller's message is in and the own one is out
        List<MessageWithAttachments> inbox = null;
        for (int i = 0; i < 6000; i++) {
            inbox = AppDatabase.getInstance(activity).messageDao().findByFlags(15L, 3L);
            boolean exchanged = inbox.stream().anyMatch(m -> m.message.subject.startsWith("from the"))
                    && activity.getMessageRepository().getOutboxMessages().isEmpty();
            // and a packet link is over (its server session, named after the caller, has gone)
            if (exchanged && (kiss == null
                    || ((List<SessionConfig>) WoADService.getSessions()).stream().noneMatch(s -> s.name.endsWith("(BB2BBB)"))))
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
