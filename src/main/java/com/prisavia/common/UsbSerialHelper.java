package com.prisavia.common;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds USB serial ports. A port is stored in the preferences by its device name, and its
 * hardware by vendor and product id ("0403:6001"), which still finds it when the name changes.
 */
public final class UsbSerialHelper {

    private UsbSerialHelper() {
    }

    /** @return The vendor and product id of the device as four hex digits each, e.g. "0403:6001". */
    public static String getVendorProductId(UsbDevice device) {
        return String.format(Locale.US, "%04x:%04x", device.getVendorId(), device.getProductId());
    }

    /** @return The maker and product of the device with its name, e.g. "FTDI FT232R (/dev/bus/usb/001/002)". */
    public static String describeDevice(UsbDevice device) {
        StringBuilder description = new StringBuilder();
        if (device.getManufacturerName() != null) {
            description.append(device.getManufacturerName()).append(' ');
        }
        if (device.getProductName() != null) {
            description.append(device.getProductName()).append(' ');
        }
        if (description.length() == 0) {
            description.append(getVendorProductId(device)).append(' ');
        }
        return description.append('(').append(device.getDeviceName()).append(')').toString();
    }

    /**
     * @param portName The device name of the port, as stored.
     * @param hardwareId The vendor and product id, or null to match by name only.
     * @return The first port of the attached serial device with that name, or else with that
     * hardware id; null when none is attached.
     */
    public static UsbSerialPort findPort(UsbManager usbManager, String portName, String hardwareId) {
        if (usbManager == null) {
            return null;
        }
        UsbSerialPort byHardware = null;
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            if (driver.getPorts().isEmpty()) {
                continue;
            }
            UsbDevice device = driver.getDevice();
            if (device.getDeviceName().equals(portName)) {
                return driver.getPorts().get(0);
            }
            if ((byHardware == null) && (hardwareId != null) && hardwareId.equals(getVendorProductId(device))) {
                byHardware = driver.getPorts().get(0);
            }
        }
        return byHardware;
    }

    /** Offers the attached serial devices in a list preference: their descriptions, by device name. */
    public static void populatePortPreference(Context context, Preference preference) {
        if ((context == null) || !(preference instanceof ListPreference)) {
            return;
        }
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
                names.add(describeDevice(driver.getDevice()));
                values.add(driver.getDevice().getDeviceName());
            }
        }
        ListPreference list = (ListPreference) preference;
        list.setEntries(names.toArray(new CharSequence[0]));
        list.setEntryValues(values.toArray(new CharSequence[0]));
    }
}
