/*
 * Matches two product IDs under VendorProfile's vendor ID.
 */
package app.usb.profiles;

public class VendorPairProfile extends VendorProfile {

    public int[] productIds() {
        return new int[] { 0x1607, 0x160b };
    }

}
