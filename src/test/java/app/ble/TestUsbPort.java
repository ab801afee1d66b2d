package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A USB serial device for tests: attached to Robolectric's UsbManager and plugged into the
 * usb-serial stand-in's prober; what it sends is read out of toApp, and a subclass answers what the
 * app writes.
 */
public abstract class TestUsbPort implements UsbSerialPort, UsbSerialDriver {
    public final UsbDevice device;
    public final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    public volatile boolean open;
    public volatile int baudRate;

    /** A device at the given bus path, attached with permission. */
    protected TestUsbPort(Context context, String name) {
        device = new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0,
                "TNC", "TNC", "1.0", new android.hardware.usb.UsbConfiguration[0], null,
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbSerialProber.addDriver(this);
    }

    @Override public UsbDevice getDevice() { return device; }
    @Override public List<UsbSerialPort> getPorts() { return Collections.singletonList(this); }
    @Override public UsbSerialDriver getDriver() { return this; }
    @Override public UsbEndpoint getReadEndpoint() { return new UsbEndpoint(0x81, 2, 64, 0); }
    @Override public void open(UsbDeviceConnection connection) { open = true; }
    @Override public void close() { open = false; }
    @Override public boolean isOpen() { return open; }
    @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) { this.baudRate = baudRate; }
    @Override public void setDTR(boolean value) { }
    @Override public void setRTS(boolean value) { }
    @Override public void purgeHwBuffers(boolean write, boolean read) { }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        if (!open) {
            throw new IOException("closed");
        }
        try {
            byte[] next = toApp.poll(timeout == 0 ? 100 : timeout, TimeUnit.MILLISECONDS);
            if (next == null) {
                return 0;
            }
            System.arraycopy(next, 0, dest, 0, next.length);
            return next.length;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
