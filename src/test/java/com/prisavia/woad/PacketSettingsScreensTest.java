package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.idle;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.TestUsbPort;
import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;
import app.settings.packet.AprsIgateFragment;
import app.settings.packet.AprsSettingsFragment;
import app.settings.packet.AudioSettingsFragment;
import app.settings.packet.KissSettingsFragment;
import app.settings.packet.PacketAddressingFragment;
import app.settings.packet.PacketSettingsFragment;
import app.settings.packet.PacketTxFragment;
import app.settings.packet.PttCatSettingsFragment;
import app.settings.packet.RepeaterSettingsFragment;
import app.settings.packet.TncParametersFragment;
import app.welvito.PacketChannelConfigFragment;
import app.welvito.PacketChannelFragment2;
import app.welvito.WelvitoThD74Driver;
import ax25.Ax25Address;
import ax25.Ax25Config;
import ax25.Ax25DataLinkAccessPoint;
import ax25.DataLinkTest;
import connectionsettings.BleScanFragment;
import connectionsettings.TcpipKissFragment;
import connectionsettings.UsbTncFragment;
import kiss.KissTncStandIn;

/**
 * The packet and soundcard settings screens, opened as a person does from a new session's
 * settings, and a value set on them reaching the session's AX.25 and modem setup.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketSettingsScreensTest {
    private MainActivity activity;
    private SharedPreferences prefs;
    private SessionFragment editor;

    @Before
    public void start() throws Exception {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        closeDatabase();
        // a device with Bluetooth LE and USB host, as KissLayer2 finds its transports
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_sessions));
        click(eventually(() -> shown(activity) instanceof SessionsFragment ? shown(activity) : null), R.id.action_add_new);
        editor = (SessionFragment) eventually(() -> shown(activity) instanceof SessionFragment ? shown(activity) : null);
    }

    @After
    public void closeDatabase() {
        ScreenDriver.closeDatabase();
    }

    private PreferenceFragmentCompat page() {
        return ScreenDriver.page(editor);
    }

    private void choose(String key, String value) {
        ScreenDriver.set(editor, key, value);
    }

    /** Clicks the row and returns the screen it opens, checking its kind. */
    private PreferenceFragmentCompat open(String key, Class<? extends Fragment> kind) {
        Preference row = page().findPreference(key);
        row.performClick();
        PreferenceFragmentCompat screen = page();
        assertEquals(key, kind, screen.getClass());
        assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
        return screen;
    }

    /** From a packet page: a KISS TNC, its connection of the given type, and that connection's page. */
    private PreferenceFragmentCompat kissConnection(String type, Class<? extends Fragment> kind) {
        choose("packet_tnc_type", "KISS");
        open("tnc_hardware_configuration", KissSettingsFragment.class);
        choose("kiss_tnc_connection_type", type);
        return open("kiss_tnc_connection_configuration", kind);
    }

    private void back(int screens) {
        FragmentManager children = editor.getChildFragmentManager();
        for (int i = 0; i < screens; i++)
            children.popBackStackImmediate();
        idle();
    }

    @Test
    public void everyPacketScreenOpensFromTheSessionSettings() {
        choose("session_protocol_type", "PACKET");
        choose("session_protocol_direction", activity.getString(R.string.SESSION_PROTOCOL_DIRECTION_LISTENER));
        open("protocol_settings_screen", AprsSettingsFragment.class);
        // the TX values the session uses, before their screen has been opened
        assertEquals("[300㎳, 128, 4, 4s, 64, 300㎳, 10, 20㎳]", page().findPreference("tnc_configuration").getSummary().toString());
        open("tnc_configuration", PacketTxFragment.class);
        back(1);
        open("packet_aprs_igate", AprsIgateFragment.class);
        back(2);

        choose("session_protocol_direction", activity.getString(R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING));
        open("protocol_settings_screen", PacketAddressingFragment.class);
        open("tnc_configuration", TncParametersFragment.class);
        back(1);
        open("packet_addressing", PacketSettingsFragment.class);
        open("packet_repeaters_screen", RepeaterSettingsFragment.class);
        back(2);
        choose("packet_tnc_type", "AFSK");
        prefs.edit().putBoolean("packet_audio_usb_cat_ptt_use_device_settings", false).commit();
        PreferenceFragmentCompat audio = open("tnc_hardware_configuration", AudioSettingsFragment.class);
        // The CAT row's summary: serial defaults, parity by name, DTR and RTS labels.
        assertEquals("[9600, 8, 1, None, DTR, RTS]",
                audio.findPreference("packet_audio_ptt_usb_cat_ptt_settings").getSummary().toString());
        open("packet_audio_ptt_usb_cat_ptt_settings", PttCatSettingsFragment.class);
        back(2);
        kissConnection("TCPIP", TcpipKissFragment.class);
    }

    @Test
    public void repeaterAndModulationSetOnTheScreensAreWhatTheSessionUses() throws Exception {
        prefs.edit().putString("session_name", "Packet").commit();
        choose("session_protocol_type", "PACKET");
        open("protocol_settings_screen", PacketAddressingFragment.class);
        choose("packet_tnc_type", "AFSK");
        open("packet_addressing", PacketSettingsFragment.class);
        open("packet_repeaters_screen", RepeaterSettingsFragment.class);
        TwoStatePreference one = page().findPreference("packet_repeater_one_enabled");
        assertTrue(one.callChangeListener(true));
        one.setChecked(true);
        ((EditTextPreference) page().findPreference("packet_repeater_one_callsign")).setText("RELAY");
        ((EditTextPreference) page().findPreference("packet_repeater_one_ssid")).setText("2");
        back(2);
        open("tnc_hardware_configuration", AudioSettingsFragment.class);
        choose("packet_audio_modulation", "AFSK_300");
        click(editor, R.id.action_edit_save);

        SessionConfig saved = eventually(() -> {
            List<SessionConfig> all = AppDatabase.getInstance(activity).sessionDao().getAll();
            return all.stream().filter(s -> "Packet".equals(s.name)).findFirst().orElse(null);
        });
        Ax25Config ax25 = new Ax25Config(saved.settings, activity);
        assertEquals("RELAY", ax25.getRepeaterOne().getCallsign());
        assertEquals(2, ax25.getRepeaterOne().getSsid());
        PhysicalLayer modem = ModemRegistry.createModem(ax25.getTncType(), ax25, null, saved.settings);
        assertEquals("AFSK_300", modem.getKey());
        ModemRegistry.removeActive(modem);
    }

    /** The session of this name, once the editor has stored it. */
    private SessionConfig saved(String name) throws Exception {
        return eventually(() -> AppDatabase.getInstance(activity).sessionDao().getAll().stream()
                .filter(s -> name.equals(s.name)).findFirst().orElse(null));
    }

    /**
     * KissLayer2 lists the transports of the device's features once, when it is first loaded: the
     * tests of the BLE and USB pages run in a sandbox of their own (which the instrumented package
     * only sets apart), where the features above are set before that.
     */
    private static final String DEVICE_SANDBOX = "connectionsettings";

    /**
     * A BLE TNC found by the scan on the BLE connection page is picked from the device row; the
     * session starts, and keeps the address, which the BLE transport connects to.
     */
    @Test
    @Config(instrumentedPackages = DEVICE_SANDBOX)
    public void aBleDevicePickedFromTheScanIsTheSessionsTnc() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tnc = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(tnc).setName("TNC");
        prefs.edit().putString("session_name", "BLE").commit();
        choose("session_protocol_type", "PACKET");
        open("protocol_settings_screen", PacketAddressingFragment.class);
        kissConnection("BLE", BleScanFragment.class);
        page().findPreference("bluetooth_ble_scan").performClick();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tnc, null, -50, 0));
        page().findPreference("bluetooth_ble_scan_stop").performClick();
        choose("ble_remote_address", "00:11:22:AA:BB:CC");
        assertEquals("TNC (00:11:22:AA:BB:CC)", page().findPreference("ble_remote_address").getSummary().toString());
        // started from the editor, the session passes its TNC's checks (permissions, adapter on)
        prefs.edit().putString("callsign", "BB2BBB").putString("packet_rms_address", "N0NOD").commit();
        click(editor, R.id.action_start);
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("00:11:22:AA:BB:CC", saved("BLE").settings.get("ble_remote_address"));
    }

    /** A TH-D74 on a USB port: it echoes each command, and leaves KISS mode without an answer. */
    static final class ThD74 extends TestUsbPort {
        final List<String> commands = new CopyOnWriteArrayList<>();

        ThD74(Context context) {
            super(context, "/dev/bus/usb/001/004");
        }

        @Override
        public void write(byte[] src, int timeout) {
            if (src[0] != (byte) 0xc0) {
                commands.add(new String(src, StandardCharsets.US_ASCII));
                toApp.add(src.clone());
            }
        }
    }

    /**
     * The band and rate set on the TH-D74's page reach its handshake when the session starts on
     * the radio's USB port: band B ("BC 1"), 9600 ("AS 1"), then the TNC on band B.
     */
    @Test
    @Config(instrumentedPackages = DEVICE_SANDBOX)
    public void theThD74sBandAndRateReachItsHandshake() throws Exception {
        ThD74 radio = new ThD74(activity);
        WoADService service = null;
        try {
            prefs.edit().putString("callsign", "BB2BBB").putString("session_name", "D74").commit();
            choose("session_protocol_type", "PACKET");
            open("protocol_settings_screen", PacketAddressingFragment.class);
            open("packet_addressing", PacketSettingsFragment.class);
            type("packet_rms_address", "N0NOD");
            back(1);
            kissConnection("USB", UsbTncFragment.class);
            choose("packet_usb_tnc_port", radio.device.getDeviceName());
            back(1);
            choose("packet_kiss_device_manufacturer", "WELVITO");
            choose("packet_kiss_device_model", WelvitoThD74Driver.NAME);
            open("packet_kiss_device_configuration", PacketChannelConfigFragment.class);
            choose("packet_usb_tnc_band_d74", "USB_TNC_BAND_B");
            choose("packet_transfer_rate", "9600");
            click(editor, R.id.action_start);
            service = ScreenDriver.runService(activity, null);
            waitFor(30, () -> radio.commands.contains("TN 2,1\r"));
            assertEquals(List.of("BC 1\r", "AS 1\r", "TN 2,1\r"), radio.commands);
            // stopped from the editor, the session ends before the test's database closes
            click(editor, R.id.action_stop);
            service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 2);
            WoADService running = service;
            SessionConfig session = saved("D74");
            waitFor(30, () -> running.getSessionEntry(session) == null);
        } finally {
            if (service != null)
                service.onDestroy();
            UsbSerialProber.removeDriver(radio);
        }
    }

    /** The radio's channel configuration opens its band page. */
    @Test
    @Config(instrumentedPackages = DEVICE_SANDBOX)
    public void theThD74sBandPageOpens() throws Exception {
        ThD74 radio = new ThD74(activity);
        try {
            choose("session_protocol_type", "PACKET");
            open("protocol_settings_screen", PacketAddressingFragment.class);
            kissConnection("USB", UsbTncFragment.class);
            back(1);
            choose("packet_kiss_device_manufacturer", "WELVITO");
            choose("packet_kiss_device_model", WelvitoThD74Driver.NAME);
            open("packet_kiss_device_configuration", PacketChannelConfigFragment.class);
            open("packet_channel_band_configure", PacketChannelFragment2.class);
        } finally {
            UsbSerialProber.removeDriver(radio);
        }
    }

    private void type(String key, String text) {
        ((EditTextPreference) page().findPreference(key)).setText(text);
    }

    /**
     * A connect script typed on its page: the caller reaches a node, N0NOD (the app's own AX.25
     * stack on a KISS modem of its own), and answers the node's prompt with the script's command.
     */
    @Test
    public void aConnectScriptTypedOnItsPageAnswersTheNodesPrompt() throws Exception {
        try (KissTncStandIn tnc = new KissTncStandIn(0)) {
            prefs.edit().putString("callsign", "BB2BBB").putString("session_name", "Script").commit();
            choose("session_protocol_type", "PACKET");
            open("protocol_settings_screen", PacketAddressingFragment.class);
            kissConnection("TCPIP", TcpipKissFragment.class);
            type("tcpip_kiss_address", "127.0.0.1");
            type("tcpip_kiss_port", Integer.toString(tnc.getPort()));
            back(2);
            open("packet_addressing", PacketSettingsFragment.class);
            type("packet_rms_address", "N0NOD");
            ((TwoStatePreference) page().findPreference("packet_script_enabled")).setChecked(true);
            type("packet_script", "cmd:\nc aa1aaa");
            click(editor, R.id.action_start);
            WoADService service = ScreenDriver.runService(activity, null);

            SessionConfig nodeChannel = new SessionConfig();
            nodeChannel.settings.putAll(PacketSessionTest.kissSettings(tnc.getPort()));
            nodeChannel.settings.put("tcpip_kiss_address", "localhost");
            Ax25Config nodeConfig = new Ax25Config(nodeChannel.settings, activity);
            PhysicalLayer nodeTnc = ModemRegistry.createModem("KISS", nodeConfig, service, nodeChannel.settings);
            assertTrue(nodeTnc.start(service, nodeChannel));
            DataLinkTest.Events node = new DataLinkTest.Events();
            Ax25DataLinkAccessPoint nodeLink = Ax25DataLinkAccessPoint.create(nodeConfig, node, node, node, node, nodeTnc,
                    new Ax25Address("N0NOD", (byte) 0), new Ax25Address("BB2BBB", (byte) 0), null, null, "node");
            try {
                waitFor(30, () -> node.seen.contains("connected"));
                // The link reports the connection just before it takes the connected state: the
                // prompt goes again every 5 s until the script answers it.
                int[] checks = {0};
                waitFor(30, () -> {
                    if (checks[0]++ % 500 == 0)
                        nodeLink.dataRequest("Welcome\rcmd:\r".getBytes(StandardCharsets.US_ASCII));
                    return node.seen.stream().anyMatch(seen -> seen.startsWith("data C AA1AAA"));
                });
            } finally {
                // the node hangs up: the caller's session ends before the test's database closes
                SessionConfig caller = saved("Script");
                nodeLink.disconnectRequest();
                waitFor(30, () -> service.getSessionEntry(caller) == null);
                nodeLink.terminate();
                service.onDestroy();
            }
        }
    }
}
