package com.prisavia.woad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.prisavia.service.TorsavoOutgoingSession;
import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import checksum.ChecksumUtil;

/**
 * A torsavo session over the USB TNC transport (app.alravex.UsbTncTransport, UsbSerialWriter):
 * the port is found through the usb-serial stand-in, the TNC is put into host mode with raw text,
 * the set-up commands go out as 0xAA 0xAA frames whose CRC the device checks, a pending data frame
 * is fetched by polling, and the session's bytes go out as a "D:" data frame. The device plays the
 * host-mode TNC: it acknowledges every frame and hands out the torsavo frames it holds. Of those,
 * one whose length field does not fit is dropped, and FEC and ARQ payloads both reach the session.
 */
@RunWith(RobolectricTestRunner.class)
public class TorsavoUsbTransportTest {

    /** The TNC behind the serial port. */
    static final class HostModeTnc extends app.ble.TestUsbPort {
        final List<String> rawText = new CopyOnWriteArrayList<>();
        final List<String> commands = new CopyOnWriteArrayList<>();
        final List<byte[]> data = new CopyOnWriteArrayList<>();
        final ConcurrentLinkedQueue<byte[]> pending = new ConcurrentLinkedQueue<>();
        volatile boolean badCrc;

        HostModeTnc(Context context) {
            super(context, "/dev/bus/usb/001/002");
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (!open) {
                throw new IOException("closed");
            }
            if (src.length < 2 || src[0] != (byte) 0xAA || src[1] != (byte) 0xAA) {
                // terminal mode: TORSAVO gets the prompt, JHOST4 switches to host mode
                String text = new String(src, StandardCharsets.ISO_8859_1);
                rawText.add(text);
                toApp.add("\r\ncmd: ".getBytes(StandardCharsets.ISO_8859_1));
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
            for (int i = 0; i < 3 + length; i++) {
                crc = ChecksumUtil.update(crc, f[i]);
            }
            crc ^= 0xffff;
            if (f.length != 5 + length || f[3 + length] != (byte) crc || f[4 + length] != (byte) (crc >> 8)) {
                badCrc = true;
            }
            byte[] payload = java.util.Arrays.copyOfRange(f, 3, 3 + length);
            int code = f[1] & 0x3f;
            if (f[0] == 0x20 && code == 0) {
                commands.add(new String(payload, 0, payload.length - 1, StandardCharsets.ISO_8859_1));
                toApp.add(answer(0x20, 0, null));
            } else if (f[0] == 0x21 && code == 0) {
                data.add(payload);
                toApp.add(answer(0x20, 0, null));
            } else if (f[0] == (byte) 0xff) {
                // general poll: '"' tells that a data frame waits
                toApp.add(answer(0x20, 1, pending.isEmpty() ? new byte[0] : new byte[]{'"'}));
            } else if (f[0] == '!') {
                toApp.add(answer(0x21, 7, pending.poll()));
            } else {
                toApp.add(answer(0x20, 0, null));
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
    }

    private HostModeTnc tnc;
    private WoADService service;

    @Before
    public void setUp() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(WoADService.class).create().get();
    }

    @After
    public void tearDown() {
        if (tnc != null) {
            UsbSerialProber.removeDriver(tnc);
        }
        service.onDestroy();
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    private static byte[] torsavoFrame(String type, String payload, int lengthAdjust) {
        byte[] body = (type + payload).getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) ((body.length + lengthAdjust) >> 8);
        frame[1] = (byte) (body.length + lengthAdjust);
        System.arraycopy(body, 0, frame, 2, body.length);
        return frame;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sessionOpensWritesReadsAndClosesOverTheUsbTnc() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("callsign", "N0CALL").commit();
        tnc = new HostModeTnc(service);
        // the first frame is one byte short (dropped), then FEC and ARQ data reach the session
        tnc.pending.add(torsavoFrame("ARQ", "lost", -1));
        tnc.pending.add(torsavoFrame("FEC", "he", 0));
        tnc.pending.add(torsavoFrame("ARQ", "llo", 0));

        SessionConfig config = new SessionConfig();
        config.name = "usb";
        config.messageMode = SessionConfig.MessageMode.MESSAGE_RX_ONLY;
        config.settings.put("torsavo1_tnc_type", "USB");
        config.settings.put("torsavo1_usb_tnc_port", tnc.device.getDeviceName());
        TorsavoSession session = new TorsavoOutgoingSession().createSession(service, null, config);

        assertTrue(session.createPreflightCheck().isSuccess());
        assertEquals(List.of("TORSAVO\r", "JHOST4\r"), tnc.rawText);
        waitFor(() -> tnc.commands.contains("CODEC TRUE"));
        assertEquals(List.of("INITIALIZE", "MYCALL N0CALL"), tnc.commands.subList(0, 2));

        byte[] read = new byte[5];
        java.util.concurrent.FutureTask<Integer> reading = new java.util.concurrent.FutureTask<>(() -> session.readBytes(read, 0, 5));
        new Thread(reading).start();
        reading.get(10, TimeUnit.SECONDS);
        assertEquals("hello", new String(read, StandardCharsets.ISO_8859_1));

        session.sendBytes("out".getBytes(StandardCharsets.ISO_8859_1));
        waitFor(() -> !tnc.data.isEmpty());
        assertArrayEquals("D:out".getBytes(StandardCharsets.ISO_8859_1), tnc.data.get(0));
        assertFalse(tnc.badCrc);

        session.closeTransport();
        assertFalse(tnc.open);
    }
}
