/*
 * Matches one product ID under CMediaProfile's inherited vendor ID.
 */
package app.usb.profiles;

public class CMediaPortEProfile extends CMediaProfile {

    public int[] productIds() {
        return new int[] { 0x0013, };
    }

}
