/*
 * Supplies the vendor ID shared by every profile extending this class.
 */
package app.usb.profiles;

public abstract class CMediaProfile extends UsbProfile {

    @Override
    public int getVendorId() {
        // 0x0d8c
        return 3468;
    }

}
