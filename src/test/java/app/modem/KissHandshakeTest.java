package app.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.ble.ConnectionProfile;
import app.ble.TransportBase;
import app.welvito.KissDeviceHelper;
import app.welvito.HandshakeDriver;
import ax25.Ax25Config;

/**
 * KISS device handshakes as KissLayer runs them, against a scripted device: each command the
 * driver sends gets the device's answer (none for a command the script does not know).
 */
@RunWith(RobolectricTestRunner.class)
public class KissHandshakeTest {

    /** The device side: answers written into the stream the layer reads. */
    static final class ScriptedDevice extends TransportBase {
        final Map<String, String> script = new LinkedHashMap<>();
        final List<String> sent = new ArrayList<>();
        /** The answer to a command the script does not list, or null for none. */
        String otherwise;
        private final BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        private final InputStream layerIn = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return answers.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };

        @Override public TransportBase createTransport(String sessionId, PreferenceMap p, Ax25Config c, WoADService s) { return this; }
        @Override public String getDeviceName(SharedPreferences p, Context c) { return "scripted"; }
        @Override public boolean isSameDevice(PreferenceMap a, PreferenceMap b) { return true; }
        @Override public boolean isConnectionRequired() { return true; }
        @Override public SettingsPreferenceFragment getPreferences() { return null; }
        @Override public void saveDefaults(SharedPreferences p, PreferenceMap m, Context c) { }
        @Override public String getDescription(Context c) { return "scripted"; }
        @Override public String getTypeName() { return "SCRIPTED"; }
        @Override public boolean connect2(WoADService s, PreferenceMap p, SessionConfig c, ConnectionProfile profile) { return true; }
        @Override public void clearInput() { }
        @Override public void disconnect(WoADService s) { }
        @Override public InputStream getInputStream() { return layerIn; }
        @Override public void clearPreferences(SharedPreferences.Editor e, PreferenceMap m, Context c) { }
        @Override public boolean requestPermissions(MainActivity a, SessionConfig c) { return true; }

        @Override
        public boolean sendData(byte[] buffer) {
            String command = new String(buffer, StandardCharsets.ISO_8859_1);
            sent.add(command);
            String answer = script.getOrDefault(command, otherwise);
            if (answer != null) {
                for (byte b : answer.getBytes(StandardCharsets.ISO_8859_1)) {
                    answers.add(b & 0xff);
                }
            }
            return true;
        }
    }

    /** What the Welvito drivers send first to take a radio out of KISS mode. */
    private static final String EXIT_KISS = new String(new byte[]{(byte) 0xc0, (byte) 0xff, (byte) 0xc0, (byte) 0xc0, (byte) 0xff, (byte) 0xc0, 0x0d},
            StandardCharsets.ISO_8859_1);

    private static KissLayer layerOn(ScriptedDevice device, PreferenceMap props) {
        Context context = RuntimeEnvironment.getApplication();
        return new KissLayer(device, new Ax25Config(props, context), null, props);
    }

    @Test
    public void welvitoThD72EntersKissModeAndGenericNeedsNoHandshake() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceMap props = new PreferenceMap();
        props.put("packet_usb_tnc_band_d72", "USB_TNC_BAND_B");
        props.put("packet_transfer_rate", "9600");

        ScriptedDevice radio = new ScriptedDevice();
        radio.script.put(EXIT_KISS, "cmd:");
        radio.script.put("\u0003\u0003\u0003", "cmd:");
        radio.script.put("TC 1\r", "TS 1\r");
        radio.script.put("TN 2,1\r", "TN 2,1\r");
        radio.script.put("MONITOR OFF\r", "cmd:");
        radio.script.put("HBAUD 9600\r", "cmd:");
        radio.script.put("KISS ON\r", "cmd:");
        radio.script.put("RESTART\r", "\r");

        HandshakeDriver thd72 = KissDeviceHelper.findDevice("WELVITO", "WELVITO_TH_D72");
        assertTrue(thd72.configure(layerOn(radio, props), props, context));
        assertEquals(List.of(EXIT_KISS, "\u0003\u0003\u0003", "TC 1\r", "TN 2,1\r", "MONITOR OFF\r",
                "HBAUD 9600\r", "KISS ON\r", "RESTART\r"), steps(radio.sent));

        HandshakeDriver generic = KissDeviceHelper.findDevice("KISS_GENERIC", "");
        ScriptedDevice tnc = new ScriptedDevice();
        assertTrue(generic.configure(layerOn(tnc, props), props, context));
        assertTrue(tnc.sent.isEmpty());
    }

    @Test
    public void welvitoHandshakeGivesUpAfterThreeUnansweredTries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceMap props = new PreferenceMap();
        ScriptedDevice silent = new ScriptedDevice();
        HandshakeDriver thd72 = KissDeviceHelper.findDevice("WELVITO", "WELVITO_TH_D72");
        assertFalse(thd72.configure(layerOn(silent, props), props, context));
        assertEquals(3, silent.sent.size());
    }

    /** The commands in order, a step the driver retried (its answer came late) counted once. */
    private static List<String> steps(List<String> sent) {
        List<String> steps = new ArrayList<>();
        for (String command : sent) {
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(command)) {
                steps.add(command);
            }
        }
        return steps;
    }

    @Test
    public void welvitoThD74AndTmD710EnterKissMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceMap props = new PreferenceMap();
        props.put("packet_usb_tnc_band_d74", "USB_TNC_BAND_B");
        props.put("packet_usb_tnc_band_d710", "USB_TNC_BAND_A_TX_B_RX");
        props.put("packet_transfer_rate", "9600");
        props.put("packet_power_level", "USB_TNC_POWER_LOW");

        // TH-D74: each command is echoed back
        ScriptedDevice thd74 = new ScriptedDevice();
        thd74.script.put(EXIT_KISS, "?\r");
        for (String echoed : List.of("BC 1\r", "AS 1\r", "PC 1,2\r", "TN 2,1\r")) {
            thd74.script.put(echoed, echoed);
        }
        assertTrue(KissDeviceHelper.findDevice("WELVITO", "WELVITO_TH_D74").configure(layerOn(thd74, props), props, context));
        assertEquals(List.of(EXIT_KISS, "BC 1\r", "AS 1\r", "PC 1,2\r", "TN 2,1\r"), steps(thd74.sent));

        // TM-D710: TNC control on, band, then the TNC's own commands at the cmd: prompt
        ScriptedDevice tmd710 = new ScriptedDevice();
        tmd710.script.put(EXIT_KISS, "cmd:");
        tmd710.script.put("TC 1\r", "TS 1\r");
        for (String prompted : List.of("MONITOR OFF\r", "HBAUD 9600\r", "KISS ON\r")) {
            tmd710.script.put(prompted, "cmd:");
        }
        assertTrue(KissDeviceHelper.findDevice("WELVITO", "WELVITO_TM_D710").configure(layerOn(tmd710, props), props, context));
        assertEquals(List.of(EXIT_KISS, "\u0003\u0003\u0003", "TC 1\r", "TN 2,2\r", "MONITOR OFF\r",
                "HBAUD 9600\r", "KISS ON\r", "RESTART\r"), steps(tmd710.sent));
    }

    @Test
    public void scsTncAndTrackerSetModeAndLevelThenRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceMap props = new PreferenceMap();
        props.put("packet_scs_rpr_tnc_transmit_level_xa", "120");
        props.put("packet_scs_tracker_transmit_level_xa", "80");
        String restart = "\u001b@K\r";

        // an SCS unit in terminal mode answers every line with "cmd:" CR
        ScriptedDevice tnc = new ScriptedDevice();
        tnc.otherwise = "cmd:\r";
        assertTrue(KissDeviceHelper.findDevice("SCS", "SCS_RPR_TNC").configure(layerOn(tnc, props), props, context));
        assertEquals(List.of("\u001b%B 1200\r", "\u001b%XA 120\r", restart), steps(tnc.sent));

        ScriptedDevice tracker = new ScriptedDevice();
        tracker.otherwise = "cmd:\r";
        assertTrue(KissDeviceHelper.findDevice("SCS", "SCS_TRACKER").configure(layerOn(tracker, props), props, context));
        assertEquals(List.of("\u001b%B 1200\r", "\u001b%AF 0\r", "\u001b%XA 80\r", restart), steps(tracker.sent));

        // a unit that stays silent fails the first step three times
        ScriptedDevice silent = new ScriptedDevice();
        assertFalse(KissDeviceHelper.findDevice("SCS", "SCS_TRACKER").configure(layerOn(silent, props), props, context));
        assertEquals(3, silent.sent.size());
    }

    /** The TNC closing its connection ends the pump that reads the layer's frames. */
    @Test
    public void pumpEndsAtTheEndOfTheStream() throws Exception {
        PreferenceMap props = new PreferenceMap();
        Thread pump = new Thread(new app.stream.StreamPump(new java.io.ByteArrayInputStream(new byte[0]),
                layerOn(new ScriptedDevice(), props)));
        pump.start();
        pump.join(5000);
        assertFalse(pump.isAlive());
    }
}
