/*
 * Matches two product IDs under CMediaProfile's inherited vendor ID.
 */
package app.usb.profiles;

public class CMediaAltPortProfile extends CMediaProfile {

    public int[] productIds() {
        return new int[] { 0x0139, 0x013c };
    }

}
