/*
 * Matches one product ID under VendorProfile's vendor ID.
 */
package app.usb.profiles;

public class VendorPortProfile extends VendorProfile {

    public int[] productIds() {
        return new int[] { 0x1605, };
    }

}
