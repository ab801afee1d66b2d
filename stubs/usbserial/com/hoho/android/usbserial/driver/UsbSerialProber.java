package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for usb-serial-for-android's prober. The stand-in has no chip drivers, so an attached
 * device is recognised as a serial port only when a driver for it was plugged in with addDriver
 * (a test playing the device does that).
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private static final List<UsbSerialDriver> PLUGGED = new CopyOnWriteArrayList<>();

    /** Stand-in only: the driver answers for its device (by device name) until removeDriver. */
    public static void addDriver(UsbSerialDriver driver) {
        PLUGGED.add(driver);
    }

    public static void removeDriver(UsbSerialDriver driver) {
        PLUGGED.remove(driver);
    }

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** @return The driver for the device, or null when no driver knows it. */
    private UsbSerialDriver probeDevice(UsbDevice device) {
        for (UsbSerialDriver driver : PLUGGED) {
            if (driver.getDevice().getDeviceName().equals(device.getDeviceName())) {
                return driver;
            }
        }
        return null;
    }

    /** @return The drivers of the attached devices that a driver knows. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
