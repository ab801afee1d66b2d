package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.open;
import static com.prisavia.woad.ScreenDriver.set;
import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.page;
import static com.prisavia.woad.ScreenDriver.shown;
import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import checksum.ChecksumUtil;
import torsavo.TorsavoModemStandIn;

/**
 * A torsavo session over the USB TNC transport (app.alravex.UsbTncTransport, UsbSerialWriter), set
 * up on the session editor's pages (drawer Sessions, Add, the USB page's port and parity) and started
 * as the session list starts it. The device is a host-mode TNC: it checks each 0xAA 0xAA frame's
 * length and CRC, passes commands and data to the torsavo stand-in, where a second instance of the
 * app listens (P2pStation), and hands back its status lines and data frames when polled. The
 * caller's message, longer than one data frame, and the listener's go across; the port was opened
 * with the picked parity, and the set-up commands carry whole values.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TorsavoUsbTransportTest {

    /** The TNC behind the serial port: host-mode frames to and from the torsavo stand-in. */
    static final class HostModeTnc extends app.ble.TestUsbPort {
        final List<String> commands = new CopyOnWriteArrayList<>();
        final ConcurrentLinkedQueue<String> status = new ConcurrentLinkedQueue<>();
        final ConcurrentLinkedQueue<byte[]> pending = new ConcurrentLinkedQueue<>();
        final Socket command;
        final Socket data;
        volatile int parity = -1;

        HostModeTnc(Context context, TorsavoModemStandIn modem) throws IOException {
            super(context, "/dev/bus/usb/001/002");
            command = new Socket(InetAddress.getLoopbackAddress(), modem.getCommandPort());
            data = new Socket(InetAddress.getLoopbackAddress(), modem.getDataPort());
            new Thread(this::readStatus).start();
            new Thread(this::readData).start();
        }

        /** The stand-in's command lines, kept until a text poll fetches them. */
        private void readStatus() {
            StringBuilder line = new StringBuilder();
            try (InputStream in = command.getInputStream()) {
                for (int b; (b = in.read()) != -1; ) {
                    if (b == '\r') {
                        status.add(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                }
            } catch (IOException ignored) {
                // closed
            }
        }

        /** The stand-in's [length][type][payload] frames, cut to what one device data frame holds. */
        private void readData() {
            try (DataInputStream in = new DataInputStream(data.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    for (int offset = 3; offset < frame.length; offset += 251) {
                        int n = Math.min(251, frame.length - offset);
                        ByteArrayOutputStream piece = new ByteArrayOutputStream();
                        piece.write(0);
                        piece.write(3 + n);
                        piece.write(frame, 0, 3);
                        piece.write(frame, offset, n);
                        pending.add(piece.toByteArray());
                    }
                }
            } catch (IOException ignored) {
                // closed
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            super.setParameters(baudRate, dataBits, stopBits, parity);
            this.parity = parity;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (!open) {
                throw new IOException("closed");
            }
            if (src.length < 2 || src[0] != (byte) 0xAA || src[1] != (byte) 0xAA) {
                // terminal mode: TORSAVO gets the prompt, JHOST4 switches to host mode
                reply("\r\ncmd: ".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // host mode: [command][code][length - 1][payload][CRC low][CRC high], 0xAA stuffed
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int i = 2; i < src.length; i++) {
                frame.write(src[i]);
                if (src[i] == (byte) 0xAA) {
                    i++;
                }
            }
            byte[] f = frame.toByteArray();
            int length = (f[2] & 0xff) + 1;
            int crc = 0xffff;
            for (int i = 0; i < 3 + length && i < f.length; i++) {
                crc = ChecksumUtil.update(crc, f[i]);
            }
            crc ^= 0xffff;
            if (f.length != 5 + length || f[3 + length] != (byte) crc || f[4 + length] != (byte) (crc >> 8)) {
                // a frame that does not hold together is dropped unanswered
                return;
            }
            byte[] payload = Arrays.copyOfRange(f, 3, 3 + length);
            int code = f[1] & 0x3f;
            if (f[0] == 0x20 && code == 0) {
                String text = new String(payload, 0, payload.length - 1, StandardCharsets.ISO_8859_1);
                commands.add(text);
                command.getOutputStream().write((text + "\r").getBytes(StandardCharsets.ISO_8859_1));
                reply(answer(0x20, 0, null));
            } else if (f[0] == 0x21 && code == 0) {
                // "D:" and the data
                DataOutputStream out = new DataOutputStream(data.getOutputStream());
                out.writeShort(payload.length - 2);
                out.write(payload, 2, payload.length - 2);
                reply(answer(0x20, 0, null));
            } else if (f[0] == (byte) 0xff) {
                // general poll: '"' tells that a data frame waits, '!' that status text does
                String waiting = !pending.isEmpty() ? "\"" : !status.isEmpty() ? "!" : "";
                reply(answer(0x20, 1, waiting.getBytes(StandardCharsets.ISO_8859_1)));
            } else if (f[0] == 0x20) {
                StringBuilder text = new StringBuilder();
                for (String line; text.length() < 128 && (line = status.poll()) != null; ) {
                    text.append(line).append('\r');
                }
                reply(answer(0x20, 1, text.toString().getBytes(StandardCharsets.ISO_8859_1)));
            } else if (f[0] == '!') {
                reply(answer(0x21, 7, pending.poll()));
            } else {
                reply(answer(0x20, 0, null));
            }
        }

        /** Handed to the app in reads of at most the read endpoint's packet size. */
        private void reply(byte[] bytes) {
            int size = getReadEndpoint().getMaxPacketSize();
            for (int offset = 0; offset < bytes.length; offset += size) {
                toApp.add(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + size)));
            }
        }

        /** A device frame: opcode 0 bare, 1 text + NUL, 7 length - 1 + data. */
        private static byte[] answer(int channel, int opcode, byte[] payload) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(channel);
            body.write(opcode);
            if (opcode == 7) {
                body.write(payload.length - 1);
                body.write(payload, 0, payload.length);
            } else if (opcode == 1) {
                body.write(payload, 0, payload.length);
                body.write(0);
            }
            int crc = 0xffff;
            for (byte b : body.toByteArray()) {
                crc = ChecksumUtil.update(crc, b);
            }
            crc ^= 0xffff;
            body.write(crc & 0xff);
            body.write(crc >> 8 & 0xff);
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            wire.write(0xAA);
            wire.write(0xAA);
            for (byte b : body.toByteArray()) {
                wire.write(b);
                if (b == (byte) 0xAA) {
                    wire.write(0);
                }
            }
            return wire.toByteArray();
        }

        void unplug() throws IOException {
            UsbSerialProber.removeDriver(this);
            command.close();
            data.close();
        }
    }

    @After
    public void tearDown() {
        ScreenDriver.closeDatabase();
    }

    @Test
    public void messageLongerThanAFrameGoesAcrossOverUsbWithThePickedParity() throws Exception {
        try (TorsavoModemStandIn modem = new TorsavoModemStandIn(0, 0)) {
            File result = File.createTempFile("torsavo", ".txt");
            result.delete();
            Process other = P2pStation.launch(result, "p2p.port=0", "p2p.torsavo=" + modem.getCommandPort() + ":" + modem.getDataPort());
            waitFor(() -> modem.commands.contains("MYCALL AA1AAA"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            HostModeTnc tnc = new HostModeTnc(activity, modem);
            try {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "BB2BBB").commit();
                ScreenDriver.queueLong(activity, "BB2BBB", "AA1AAA", "from the caller");

                // drawer Sessions -> Add -> torsavo -> Connection: USB, the port and even parity
                assertTrue(activity.onDrawerItemSelected(R.id.drawer_sessions));
                click(eventually(() -> shown(activity) instanceof SessionsFragment ? shown(activity) : null), R.id.action_add_new);
                SessionFragment editor = (SessionFragment) eventually(() -> shown(activity) instanceof SessionFragment ? shown(activity) : null);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("session_name", "Usb")
                        .putString("torsavo1_rms_address", "AA1AAA").commit();
                set(editor, "session_protocol_type", "TORSAVO1");
                open(editor, "protocol_settings_screen");
                set(editor, "torsavo1_tnc_type", "USB");
                open(editor, "torsavo1_tnc_hardware_configuration");
                set(editor, "torsavo1_usb_tnc_port", tnc.device.getDeviceName());
                ListPreference parity = page(editor).findPreference("torsavo1_usb_tnc_parity");
                set(editor, "torsavo1_usb_tnc_parity", parity.getEntryValues()[Arrays.asList(parity.getEntries()).indexOf("Even")].toString());
                click(editor, R.id.action_edit_save);
                SessionConfig saved = eventually(() -> AppDatabase.getInstance(activity).sessionDao().getAll().stream()
                        .filter(s -> "Usb".equals(s.name)).findFirst().orElse(null));

                WoADService service = ScreenDriver.startSession(activity, null, saved);
                waitFor(60, () -> ((List<MessageWithAttachments>) AppDatabase.getInstance(activity).messageDao()
                        .findByFlags(15L, 3L)).stream().anyMatch(m -> "from the listener".equals(m.message.subject))
                        && activity.getMessageRepository().getOutboxMessages().isEmpty());
                P2pStation.assertExchanged(other, result, "from the caller");
                assertEquals(UsbSerialPort.PARITY_EVEN, tnc.parity);
                // the set-up commands carry the values of the rows no page was opened for
                assertTrue(tnc.commands.toString(), tnc.commands.stream().noneMatch(c -> c.endsWith(" ")));
                service.onDestroy();
            } finally {
                tnc.unplug();
                P2pStation.end(other, result);
            }
        }
    }
}
