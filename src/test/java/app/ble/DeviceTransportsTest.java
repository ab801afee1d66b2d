package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.welvito.KissDeviceHelper;

/**
 * The device transports of a KISS TNC as KissLayer uses them: connect2, write a frame, read the
 * device's frame from getInputStream, disconnect. Robolectric's Bluetooth shadows play the RFCOMM
 * socket and the BLE GATT server; a port plugged into the usb-serial stand-in plays the USB TNC.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransportsTest {
    private static final byte[] TO_TNC = {(byte) 0xc0, 0x00, 0x41, 0x42, (byte) 0xc0};
    private static final byte[] FROM_TNC = {(byte) 0xc0, 0x00, 0x43, (byte) 0xc0};
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private WoADService service;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        service = Robolectric.buildService(WoADService.class).get();
    }

    private static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] got = new byte[length];
        FutureTask<Integer> reading = new FutureTask<>(() -> {
            int n = 0;
            while (n < length) {
                n += in.read(got, n, length - n);
            }
            return n;
        });
        new Thread(reading).start();
        reading.get(5, TimeUnit.SECONDS);
        return got;
    }

    @Test
    public void bluetoothRfcommOpensWritesReadsAndCloses() throws Exception {
        PreferenceMap props = new PreferenceMap();
        props.put("bluetooth_remote_address", ADDRESS);
        TransportBase transport = new BluetoothConnection().createTransport("bt", props, null, service);
        assertTrue(transport.connect2(service, props, null, null));

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertTrue(transport.sendData(TO_TNC));
        assertArrayEquals(TO_TNC, readFully(shadowOf(socket).getOutputStreamSink(), TO_TNC.length));
        shadowOf(socket).getInputStreamFeeder().write(FROM_TNC);
        assertArrayEquals(FROM_TNC, readFully(transport.getInputStream(), FROM_TNC.length));

        transport.disconnect(service);
        assertFalse(socket.isConnected());
    }

    /** The USB TNC: what the app writes is kept, what the TNC sends is read out. */
    static final class UsbTnc extends TestUsbPort {
        final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

        UsbTnc(Context context) {
            super(context, "/dev/bus/usb/001/003");
        }

        @Override public void write(byte[] src, int timeout) { written.add(src.clone()); }
    }

    @Test
    public void usbSerialOpensWritesReadsAndCloses() throws Exception {
        UsbTnc tnc = new UsbTnc(service);
        try {
            PreferenceMap props = new PreferenceMap();
            props.put("packet_usb_tnc_port", tnc.device.getDeviceName());
            TransportBase transport = new UsbConnection().createTransport("usb", props, null, service);
            // the SCS unit's line settings (9600 baud) are applied through the device profile
            assertTrue(transport.connect2(service, props, null, KissDeviceHelper.findDevice("SCS", "SCS_RPR_TNC")));
            assertTrue(tnc.open);
            assertEquals(9600, tnc.baudRate);
            // KissLayer: isEnabledByDefault starts the reader, isConnectionRequired makes the pipe
            assertTrue(transport.isEnabledByDefault());
            assertTrue(transport.isConnectionRequired());

            assertTrue(transport.sendData(TO_TNC));
            assertArrayEquals(TO_TNC, tnc.written.poll(5, TimeUnit.SECONDS));
            tnc.toApp.add(FROM_TNC);
            assertArrayEquals(FROM_TNC, readFully(transport.getInputStream(), FROM_TNC.length));

            transport.disconnect(service);
            assertFalse(tnc.open);
        } finally {
            UsbSerialProber.removeDriver(tnc);
        }
    }

    @Test
    public void bleOpensWritesReadsAndCloses() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGattService tncService = new BluetoothGattService(
                UUID.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                UUID.fromString("00000002-ba2a-46c9-ae49-01b0961f68bb"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
                UUID.fromString("00000003-ba2a-46c9-ae49-01b0961f68bb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tncService.addCharacteristic(rx);
        tncService.addCharacteristic(tx);

        PreferenceMap props = new PreferenceMap();
        props.put("ble_remote_address", ADDRESS);
        TransportBase transport = new BleTransport().createTransport("ble", props, null, service);
        FutureTask<Boolean> connecting = new FutureTask<>(() -> transport.connect2(service, props, null, null));
        new Thread(connecting).start();
        // the TNC answers the connection: its services are discovered
        for (int i = 0; i < 500 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(tncService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertTrue(connecting.get(10, TimeUnit.SECONDS));

        assertTrue(transport.sendData(TO_TNC));
        for (int i = 0; i < 500 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(TO_TNC, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, FROM_TNC);
        assertArrayEquals(FROM_TNC, readFully(transport.getInputStream(), FROM_TNC.length));

        transport.disconnect(service);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(transport.sendData(TO_TNC));
    }
}
