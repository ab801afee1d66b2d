/*
 * Matches eight product IDs, shared with CMediaPortBProfile and CMediaPortCProfile.
 */
package app.usb.profiles;

public class CMediaPortProfile extends CMediaProfile {

    public int[] productIds() {
        return new int[] { 0x0008, 0x0009, 0x000a, 0x000b, 0x000c, 0x000d, 0x000e, 0x000f, };
    }

}
