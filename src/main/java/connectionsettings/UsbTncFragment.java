/*
 * Settings screen for a USB serial TNC. The port list is filled from the attached USB serial
 * devices when the view is created and again each time the entry is tapped. When a port is chosen,
 * a readable description and a vendor/product id are stored under two extra keys; both are blanked
 * when the port cannot be resolved.
 */
package connectionsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

/**
 * Settings for USB TNC connection.
 */
public class UsbTncFragment extends SettingsPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.usb_tnc_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Captured once, before the superclass call, and reused later by the click listener.
        Context context = getContext();
        super.onViewCreated(view, savedInstanceState);
        final ListPreference prefPort = (ListPreference) findPreference("packet_usb_tnc_port");
        if (prefPort != null) {
            // Filled before loadPreferenceValue below, so the stored value can match one of the
            // entries.
            UsbSerialHelper.populatePortPreference(getContext(), findPreference("packet_usb_tnc_port"));
            prefPort.setOnPreferenceClickListener(pr -> {
                if (context != null) {
                    UsbSerialHelper.populatePortPreference(context, prefPort);
                }
                // Returning false lets the list preference go on to open its dialog, now showing
                // the refreshed entries.
                return false;
            });
        }

        // Applies the stored port value after the entries exist.
        loadPreferenceValue("packet_usb_tnc_port");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.equals("packet_usb_tnc_port")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            String portName = "";
            String vendorProduct = "";
            // An empty identifier, a missing context, or a port that is not found leaves both
            // strings empty. The two extra keys are then cleared, not left with the old port's
            // data.
            String identifier = sharedPreferences.getString(key, "");
            if (!identifier.isEmpty()) {
                Context context = getContext();
                if (context != null) {
                    final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    final UsbSerialPort port = UsbSerialHelper.findPort(manager, identifier, null);
                    if (port != null) {
                        final UsbDevice device = port.getDriver().getDevice();
                        portName = UsbSerialHelper.describeDevice(device);
                        vendorProduct = UsbSerialHelper.getVendorProductId(device);
                    }
                }
            }
            editor.putString("packet_usb_tnc_port_description", portName);
            editor.putString("packet_usb_tnc_port_identifier", vendorProduct);
            editor.apply();
        }
    }
}
