package ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;

import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import link.TncEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The soundcard modems as a packet session runs them: the layer the registry makes for the
 * packet_audio_modulation setting sends a frame through the sound output (PTT by rigctld around
 * it), and the same layer's reader hears that audio, with noise, on the sound input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundcardModemTest.SoundOutput.class)
public class SoundcardModemTest {
    private static final int RATE = 48000;

    /** Everything in order: rigctld commands, playback starts, and the layer's events. */
    private static final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * The host's sound output: its native rate is 48 kHz, and a track's end-of-buffer marker is
     * reached as soon as it plays. (The host's own shadow has no native side: the rate reads 0 and
     * no marker event ever comes, so PttController.playTrack would wait for ever.)
     */
    @Implements(AudioTrack.class)
    public static class SoundOutput extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return RATE;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            log.add("play");
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(ReflectionHelpers.getField(this, "audioTrack"))),
                    ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
        }
    }

    /** The right channel of what the sound output played. */
    private final ConcurrentLinkedQueue<short[]> played = new ConcurrentLinkedQueue<>();
    /** What the sound input hears, once, then nothing. */
    private final ConcurrentLinkedQueue<short[]> heard = new ConcurrentLinkedQueue<>();
    /** The frames the layer passed up. */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    /** The wire bytes of the frame sent. */
    private byte[] sent;
    private ServerSocket rigctld;
    private Thread rigctldThread;
    private WoADService service;
    private MainActivity activity;
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (track, data, format) -> {
        short[] right = new short[data.length / 4];
        for (int i = 0; i < right.length; i++) {
            right[i] = (short) ((data[4 * i + 2] & 0xff) | (data[4 * i + 3] << 8));
        }
        played.add(right);
    };

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void resetDatabase() {
        Object db = ReflectionHelpers.getStaticField(com.prisavia.woad.AppDatabase.class, "instance");
        if (db != null) {
            ((com.prisavia.woad.AppDatabase) db).close();
            ReflectionHelpers.setStaticField(com.prisavia.woad.AppDatabase.class, "instance", null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        log.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(WoADService.class).create().get();

        ShadowAudioTrack.addAudioDataListener(output);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private short[] current = new short[0];
            private int position = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (position == current.length) {
                    short[] next = heard.poll();
                    if (next == null) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return 0;
                    }
                    current = next;
                    position = 0;
                }
                int count = Math.min(size, current.length - position);
                System.arraycopy(current, position, buffer, offset, count);
                position += count;
                return count;
            }
        });

        // A rigctld: each command line is logged and answered RPRT 0.
        rigctld = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        rigctldThread = new Thread(() -> {
            while (!rigctld.isClosed()) {
                try (Socket client = rigctld.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = client.getOutputStream();
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        log.add(line);
                        out.write("RPRT 0\n".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        rigctldThread.start();
    }

    @After
    public void tearDown() throws Exception {
        rigctld.close();
        rigctldThread.join(2000);
        service.onDestroy();
        // The service's start pointed the static log at this test's database; later tests log
        // without it, as before.
        ReflectionHelpers.setStaticField(WoADService.class, "logger", null);
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(output);
        resetDatabase();
    }

    /**
     * Makes and starts the layer for the modulation as a packet session does, sends a UI frame
     * through it and gives what it played to the sound input: after a quarter second of noise,
     * before a second more, with noise throughout. burst (0..1) is the fraction of the middle
     * overwritten by a steady 1200 Hz tone (bits lost, the bit clock kept).
     */
    private PhysicalLayer sendOne(String modulation, String fx25CheckBytes, int infoLength, double burst, Random random) throws Exception {
        PreferenceMap props = new PreferenceMap();
        props.put("packet_audio_modulation", modulation);
        props.put("packet_audio_fx_25_check_bytes", fx25CheckBytes);
        props.put("packet_tx_delay", "100");
        props.put("packet_audio_ptt_hamlib", "true");
        props.put("packet_audio_ptt_hamlib_ip_address", "127.0.0.1");
        props.put("packet_audio_ptt_hamlib_ip_port", Integer.toString(rigctld.getLocalPort()));
        SessionConfig session = new SessionConfig();
        session.settings = props;

        PhysicalLayer layer = ModemRegistry.createModem("AFSK", new Ax25Config(props, service), service, props);
        layer.setListener(new TncEventListener() {
            @Override public void onConnected() { log.add("carrier on"); }
            @Override public void onData(byte[] data) { log.add("frame"); frames.add(data); }
            @Override public void onError(Exception error) { log.add("error " + error); }
            @Override public void onDisconnected() { log.add("carrier off"); }
            @Override public void onFinished() { }
        });
        assertTrue(layer.start(service, session));

        byte[] info = new byte[infoLength];
        for (int i = 0; i < info.length; i++) {
            info[i] = (byte) (i * 37 + 5);
        }
        Ax25Frame ui = Ax25Frame.createUi(info, "t");
        ui.getDestination().set("APRS", (byte) 0);
        ui.getSource().set("N0CALL", (byte) 9);
        played.clear();
        Thread sender = new Thread(() -> layer.queueFrames(List.of(ui)));
        sender.start();
        waitFor(() -> !sender.isAlive() && log.contains("T 0"));
        // What the output played, with noise around it and on it, goes to the input at once.
        int length = 0;
        for (short[] chunk : played) {
            length += chunk.length;
        }
        int quiet = RATE / 4;
        short[] audio = new short[quiet + length + 4 * quiet];
        int at = quiet;
        for (short[] chunk : played) {
            System.arraycopy(chunk, 0, audio, at, chunk.length);
            at += chunk.length;
        }
        int burstStart = quiet + (int) (length * (1.0 - burst) / 2);
        int burstEnd = burstStart + (int) (length * burst);
        for (int i = 0; i < audio.length; i++) {
            if (i >= burstStart && i < burstEnd) {
                audio[i] = (short) (16000 * Math.sin(2 * Math.PI * 1200 * i / RATE));
            }
            audio[i] = (short) Math.max(-32768, Math.min(32767, audio[i] + random.nextGaussian() * 1500));
        }
        heard.add(audio);
        sent = ui.getWireBytes();
        return layer;
    }

    @Test
    public void eachModemDecodesWhatItSendsThroughNoiseAndRigctldKeysAroundTheFrame() throws Exception {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_debug));
        ShadowLooper.idleMainLooper();
        Random random = new Random(7);
        for (String modulation : new String[]{"AFSK_1200", "AFSK_300", "PSK_2400_A", "PSK_2400_B", "PSK_4800", "FSK"}) {
            log.clear();
            frames.clear();
            PhysicalLayer layer = sendOne(modulation, "0", 40, 0.0, random);
            assertEquals(modulation, layer.getKey());
            waitFor(() -> frames.size() == 1 && log.contains("carrier off"));
            assertArrayEquals(modulation, sent, frames.get(0));
            // carrier detect is set for each block before the block's frames are passed on, so the
            // frame's last block may end the carrier before the frame comes
            assertEquals(modulation, List.of("T 1", "play", "T 0", "carrier on"), log.subList(0, 4));
            assertEquals(modulation, Set.of("frame", "carrier off"), Set.copyOf(log.subList(4, log.size())));
            assertEquals(modulation, 6, log.size());
            release(layer);
        }
        // What the modems heard reached the level meter and the debug screen (the 9600 baud
        // modem's eye diagram, at 48000 / 9600 samples per bit, last).
        ShadowLooper.idleMainLooper();
        assertTrue((float) ReflectionHelpers.getField(activity.findViewById(R.id.audio_level), "level") > 0);
        assertEquals("EYE DIAGRAM", service.getNameAt(2));
        assertEquals(5.0f, service.getLimit(), 0.0f);
        assertTrue(service.getLevels(3).length > 0);
    }

    @Test
    public void fx25BlockCorrectsABurstThatBreaksTheFrame() throws Exception {
        // Plain HDLC loses the frame the burst hits...
        PhysicalLayer layer = sendOne("AFSK_1200", "0", 100, 0.02, new Random(3));
        waitFor(() -> log.contains("carrier off"));
        assertTrue(frames.isEmpty());
        release(layer);
        // ...the FX.25 block's 16 check bytes mend it.
        log.clear();
        layer = sendOne("AFSK_1200", "16", 100, 0.02, new Random(3));
        waitFor(() -> frames.size() == 1);
        assertArrayEquals(sent, frames.get(0));
        release(layer);
    }

    /** Releases the layer as the session does; its reader thread ends. */
    private void release(PhysicalLayer layer) throws InterruptedException {
        layer.release(service);
        ModemRegistry.removeActive(layer);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("WoAD_AUDIO_READER")));
    }
}
