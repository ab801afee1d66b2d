/*
 * Hosts the serial settings screen for USB CAT PTT and provides the static summary text that
 * AudioSettingsFragment shows on its CAT PTT settings row. The screen inherits
 * KissSettingsFragment's preference loading and only supplies its own XML.
 */
package app.settings.packet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import com.prisavia.woad.R;

/**
 * Serial-parameter sub-screen for the USB CAT PTT target.
 */
public class PttCatSettingsFragment extends KissSettingsFragment {

    /**
     * Summary builder — `[baud, data, stop, parity, DTR, RTS]`, or the
     * device-settings text when "use device settings" is on.
     */
    static String buildPttCatSummary(final SharedPreferences prefs,
                                     final android.content.Context context) {
        // While "use device settings" is on (the default), the result is just the device settings
        // text. Otherwise a bracketed list is built; with every default it reads 9600, 8, 1, then
        // the parity name and the DTR and RTS labels.
        final StringBuilder sBb = new StringBuilder(2);
        final boolean deviceSerial = prefs.getBoolean(
                "packet_audio_usb_cat_ptt_use_device_settings",
                true);
        if (!deviceSerial) {
            final String[] parityNames =
                    context.getResources().getStringArray(
                            R.array.packet_audio_usb_cat_ptt_parity_entries);
            final String[] parityValues =
                    context.getResources().getStringArray(
                            R.array.packet_audio_usb_cat_ptt_parity_values);
            final int parityCount = parityValues.length;
            final String parityValue = prefs.getString(
                    "packet_audio_usb_cat_ptt_parity",
                    "PARITY_NONE");
            sBb.append("[").
                append(prefs.getString("packet_audio_usb_cat_ptt_baud_rate", "9600")).
                append(", ").
                append(prefs.getString("packet_audio_usb_cat_ptt_data_bits", "8")).
                append(", ").
                append(prefs.getString("packet_audio_usb_cat_ptt_stop_bits", "1"));
            // Show the display name matching the stored parity value.
            for (int i = 0; i < parityCount; ++i) {
                // Parity is stored as a value but shown by the name at the same index in the
                // parallel resource arrays. An unknown value, or a names array too short for the
                // match, leaves parity out of the list.
                if (!parityValue.equals(parityValues[i])) continue;
                if (i < parityNames.length) sBb.append(", ").
                                               append(parityNames[i]);
                break;
            }
            // DTR and RTS both default to on, so each label appears unless it is turned off.
            if (prefs.getBoolean("packet_audio_usb_cat_ptt_dtr", true))
                sBb.append(", ").
                    append(context.getString(R.string.ptt_cat_summary_dtr));
            if (prefs.getBoolean("packet_audio_usb_cat_ptt_rts", true))
                sBb.append(", ").
                    append(context.getString(R.string.ptt_cat_summary_rts));
            sBb.append("]");
        } else {
            sBb.append(context.getString(R.string.ptt_cat_summary_device_settings));
        }
        return sBb.toString();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, R.xml.preferences_packet_ptt_cat);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
    }
}
