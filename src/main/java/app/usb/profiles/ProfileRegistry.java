/*
 * Keeps a fixed, ordered list of USB profiles built once in the static block and finds the ones
 * matching a vendor and product ID pair.
 */
package app.usb.profiles;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileRegistry {
    private static final ArrayList<UsbProfile> profiles = new ArrayList<>(  8);

    static {
        profiles.add(new CMediaPortProfile());
        profiles.add(new CMediaAltPortProfile());
        profiles.add(new CMediaSinglePortProfile());
        profiles.add(new CMediaPortBProfile());
        profiles.add(new CMediaPortCProfile());
        profiles.add(new CMediaPortDProfile());
        profiles.add(new CMediaPortEProfile());
        profiles.add(new VendorPortProfile());
        profiles.add(new VendorPairProfile());
    }

    public static List<UsbProfile> findProfiles(int vid, int pid) {
        List<UsbProfile> results = new ArrayList<>(1);
        // Each match is returned in registration order, and profiles sharing a pid all appear: vid
        // 3468 with pid 0x0008 yields CMediaPortProfile, CMediaPortBProfile and
        // CMediaPortCProfile. No match gives an empty list.
        for (UsbProfile usbProfile: profiles) {
            if (usbProfile.getVendorId() == vid) {
                int[] productIds = usbProfile.productIds();
                for (int productId: productIds) {
                    if (productId == pid) {
                        results.add(usbProfile);
                    }
                }
            }
        }

        return results;
    }

}
