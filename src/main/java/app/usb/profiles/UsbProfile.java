/*
 * Base for USB device profiles: subclasses supply one vendor ID and a list of product IDs for
 * ProfileRegistry to match, and findHidInterface is a standalone helper.
 */
package app.usb.profiles;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public abstract class UsbProfile {
    /**
     *
     * @return USB Vendor ID (vid)
     */
    public abstract int getVendorId();

    /**
     * Product IDs (pids) for all devices in the profile
     * @return pids
     */
    public abstract int[] productIds();

    public static UsbInterface findHidInterface(UsbDevice device) {
        if (device != null) {
            int interfaceCount = device.getInterfaceCount();
            // Returns the first interface with the HID class in index order; a null device, or one
            // without a HID interface, yields null.
            for (int index = 0; index < interfaceCount; ++index) {
                UsbInterface iFace = device.getInterface(index);
                if (iFace.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    return iFace;
                }
            }
        }

        return null;
    }
}
