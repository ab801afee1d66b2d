/*
 * Builds the packet audio settings screen. onCreatePreferences fills the modulation list from
 * AfskLayer, puts hex input on the CAT PTT on/off commands and wires the CAT settings row.
 * onViewCreated fills the three USB PTT port lists and the audio device list and reloads their
 * stored values. onSharedPreferenceChanged stores each selected port's device description and
 * identifier next to the port key. The device list is usable only on Android N and later; below
 * that it is hidden.
 */
package app.settings.packet;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.EditTextPreferenceHex;
import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.List;

import app.modem.AfskLayer;
import app.audio.AudioRouteHelper;
import com.prisavia.woad.R;

public class AudioSettingsFragment extends SettingsPreferenceFragment {

    // Store the description and identifier of the USB device behind the
    // selected port next to the port preference; both are empty when the
    // port can't be found.
    private void updateUsbPortInfo(final SharedPreferences prefs,
                                   final String key) {
        final SharedPreferences.Editor editor = prefs.edit();
        final String portName = prefs.getString(key, "");
        String description = "";
        String identifier = "";

        // When the port name is empty the USB lookup is skipped, but both derived keys are still
        // written as empty strings, so old values are never left behind.
        if (!portName.isEmpty()) {
            final Context context = getContext();
            if (null != context) {
                final UsbManager manager =
                        (UsbManager) context.getSystemService(Context.USB_SERVICE);
                final UsbSerialPort port =
                        UsbSerialHelper.findPort(manager, portName, null);

                if (null != port) {
                    final UsbDevice device = port.getDriver().getDevice();
                    description = UsbSerialHelper.describeDevice(device);
                    identifier = UsbSerialHelper.getVendorProductId(device);
                }
            }
        }
        // The derived keys are the port key plus a suffix, e.g.
        // packet_audio_ptt_usb_rts_port_description. Writing them fires onSharedPreferenceChanged
        // for those keys, which fall to the default branch, so the update does not repeat.
        editor.putString(key + "_description", description);
        editor.putString(key + "_identifier", identifier);
        editor.apply();
    }

    private boolean openPttSettings(final Preference preference) {
        return showFragment(new PttCatSettingsFragment());
    }

    /**
     * Summary of the CAT PTT settings row, built from the serial settings stored by
     * PttCatSettingsFragment, or "-" while the fragment has no context.
     */
    private CharSequence getPttSummary(final Preference preference) {
        if (getContext() != null)
            return PttCatSettingsFragment.buildPttCatSummary(getPrefs(), getContext());
        return "-";
    }

    /**
     * Entries are the display names and entry values are the identifiers, paired by position, so
     * both AfskLayer lists must have the same order and length. The summary then shows the entry
     * that matches the stored value.
     */
    private void populateAudioModulation(Context context) {
        final Preference modPref = findPreference("packet_audio_modulation");
        if (modPref instanceof ListPreference) {
            final ListPreference modList = (ListPreference) modPref;
            final List<String> nameList = AfskLayer.getDisplayNames(context);
            final List<String> keyList = AfskLayer.getIdentifiers();
            final CharSequence[] nameListArray = nameList.toArray(new CharSequence[0]);
            final CharSequence[] keyListArray = keyList.toArray(new CharSequence[0]);
            modList.setEntries(nameListArray);
            modList.setEntryValues(keyListArray);
            modList.setSummary(modList.getEntry());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

                // Port choices depend on the USB devices attached now, so they are filled after
                // the view exists. The stored value is reloaded afterwards so the selection
                // matches the new entries.
                UsbSerialHelper.populatePortPreference(getContext(),
                findPreference("packet_audio_ptt_usb_rts_port"));
        loadPreferenceValue("packet_audio_ptt_usb_rts_port");

                UsbSerialHelper.populatePortPreference(getContext(),
                findPreference("packet_audio_ptt_usb_dtr_port"));
        loadPreferenceValue("packet_audio_ptt_usb_dtr_port");

                UsbSerialHelper.populatePortPreference(getContext(),
                findPreference("packet_audio_ptt_usb_cat_port"));
        loadPreferenceValue("packet_audio_ptt_usb_cat_port");

        // The audio device list uses the same fill-then-reload order.
        final ListPreference audio_device_list = (ListPreference) findPreference("packet_audio_device");
        AudioRouteHelper.populateDevicePreference(getContext(), audio_device_list);
        loadPreferenceValue("packet_audio_device");
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        final Context context = getContext();
        initPreferences(bundle, rootKey, R.xml.preferences_packet_audio);

        configureIntegerPreference("packet_audio_volume", 3, 0L, 100L);

        final ListPreference audio_device_list = (ListPreference) findPreference("packet_audio_device");

        // Hamlib PTT address and port.
        configureNamePreference("packet_audio_ptt_hamlib_ip_address");
        configurePortPreference("packet_audio_ptt_hamlib_ip_port");

        // Display names need a context, so modulation entries are skipped while the fragment is
        // detached.
        if (null != context) populateAudioModulation(context);

        // USB CAT PTT on/off commands are entered as hex.
        final EditTextPreferenceHex ptt_on_preference =
                (EditTextPreferenceHex) findPreference("packet_audio_ptt_usb_cat_ptt_on");
        if (null != ptt_on_preference) {
            ptt_on_preference.addHexInputFilter();
        }
        final EditTextPreferenceHex ptt_off_preference =
                (EditTextPreferenceHex) findPreference("packet_audio_ptt_usb_cat_ptt_off");
        if (null != ptt_off_preference) {
            ptt_off_preference.addHexInputFilter();
        }

                final Preference pttSettingsPreference = findPreference("packet_audio_ptt_usb_cat_ptt_settings");
        if (null != pttSettingsPreference) {
            pttSettingsPreference.setOnPreferenceClickListener(this::openPttSettings);
            pttSettingsPreference.setSummaryProvider(this::getPttSummary);
        }

        if (null != audio_device_list) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Re-populate the device list each time it is clicked.
                audio_device_list.setEnabled(true);
                audio_device_list.setVisible(true);
                // Returning false lets normal click handling still open the list dialog, which
                // then shows the freshly listed devices. The context used is the one read when the
                // screen was created.
                audio_device_list.setOnPreferenceClickListener((final Preference pref) -> {
                    if (null != context) {
                        AudioRouteHelper.populateDevicePreference(context, audio_device_list);
                    }
                    return false;
                });
            } else {
                // Below Android N the row is disabled and hidden, not removed.
                audio_device_list.setEnabled(false);
                audio_device_list.setVisible(false);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        // Base handling runs first for every key; the switch only adds the per-key extra work.
        super.onSharedPreferenceChanged(prefs, key);

        switch (key) {
            // Each USB port key refreshes only its own description and identifier entries.
            case "packet_audio_ptt_usb_dtr_port":
                updateUsbPortInfo(prefs, key);
                return;
            case "packet_audio_ptt_usb_rts_port":
                updateUsbPortInfo(prefs, key);
                return;
            // Reloads the hex command row so it shows the newly stored text.
            case "packet_audio_ptt_usb_cat_ptt_on":
                loadPreferenceValue("packet_audio_ptt_usb_cat_ptt_on");
                return;
            case "packet_audio_ptt_usb_cat_ptt_off":
                loadPreferenceValue("packet_audio_ptt_usb_cat_ptt_off");
                return;
            case "packet_audio_ptt_usb_cat_port":
                updateUsbPortInfo(prefs, key);
                return;
            default:
                return;
        }
    }
}
