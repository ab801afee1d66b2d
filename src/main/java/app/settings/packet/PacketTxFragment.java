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
     * The stored value of a TX setting; where none is stored, or an empty one, the value the
     * session then uses (Ax25Config's default).
     */
    private static String txValue(SharedPreferences preferences, String key, String def) {
        String value = preferences.getString(key, "");
        return value.isEmpty() ? def : value;
    }

    /**
     * The summary lists the eight TX values in this fixed order, with units, e.g. "[300㎳, 128,
     * ...". A null preference is ignored.
     */
    public static void bindTxSummary(SharedPreferences preferences, Preference preference) {
        if (preference == null) return;
        preference.setSummaryProvider(pr ->
                "[" +
                txValue(preferences, "packet_tx_delay", "300") + "㎳, " +
                txValue(preferences, "packet_max_packet_length", "128") + ", " +
                txValue(preferences, "packet_max_frames", "4") + ", " +
                txValue(preferences, "packet_frack", "4") + "s, " +
                txValue(preferences, "packet_persistence", "64") + ", " +
                txValue(preferences, "packet_slot_time", "300") + "㎳, " +
                txValue(preferences, "packet_max_retries", "10") + ", " +
                txValue(preferences, "packet_tx_tail", "20") + "㎳]");
    }
}
