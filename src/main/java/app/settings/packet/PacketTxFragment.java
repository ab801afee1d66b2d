package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.woad.R;

/**
 * Packet TX settings.
 */
public class PacketTxFragment extends PacketBaseFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.packet_tx_preferences);
    }

    /**
     * The summary lists the eight TX values in this fixed order, with units. A missing value shows
     * as an empty field, e.g. "[㎳, 256, ...". A null preference is ignored.
     */
    public static void bindTxSummary(SharedPreferences preferences, Preference preference) {
        if (preference == null) return;
        preference.setSummaryProvider(pr ->
                "[" +
                preferences.getString("packet_tx_delay", "") + "㎳, " +
                preferences.getString("packet_max_packet_length", "") + ", " +
                preferences.getString("packet_max_frames", "") + ", " +
                preferences.getString("packet_frack", "") + "s, " +
                preferences.getString("packet_persistence", "") + ", " +
                preferences.getString("packet_slot_time", "") + "㎳, " +
                preferences.getString("packet_max_retries", "") + ", " +
                preferences.getString("packet_tx_tail", "") + "㎳]");
    }
}
