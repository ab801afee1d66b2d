/*
 * Supplies the vendor ID shared by VendorPortProfile and VendorPairProfile.
 */
package app.usb.profiles;

public abstract class VendorProfile extends UsbProfile {

    @Override
    public int getVendorId() {
        return 0x0c76;
    }

}
