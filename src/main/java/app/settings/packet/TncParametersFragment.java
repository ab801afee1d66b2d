package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

/**
 * Packet — TNC Parameters.
 */
public class TncParametersFragment extends PacketBaseFragment {

    /**
     * `[txDelay, maxPacketLength, maxFrames, frack, persistence, slotTime, maxRetries, txTail]` —
     * eight TX-parameter summary strings as a single bracketed row.
     */
    public static void setTncSummaryProvider(final SharedPreferences prefs,
                                             final Preference preference) {
        // A null preference leaves the row without a summary provider.
        if (null != preference)
            preference.setSummaryProvider((final Preference p) -> {
                // 8 is only the starting capacity; the builder grows as the strings are appended.
                final StringBuilder sSb = new StringBuilder(8);
                // Values are read on every summary request, so the row follows later edits. An
                // unset key shows the value the session then uses.
                sSb.append("[").
                    append(PacketTxFragment.txValue(prefs, "packet_tx_delay", "300")).
                    append("\u33b3, ").
                    append(PacketTxFragment.txValue(prefs, "packet_max_packet_length", "128")).
                    append(", ").
                    append(PacketTxFragment.txValue(prefs, "packet_max_frames", "4")).
                    append(", ").
                    append(PacketTxFragment.txValue(prefs, "packet_frack", "4")).
                    append("s, ").
                    append(PacketTxFragment.txValue(prefs, "packet_persistence", "64")).
                    append(", ").
                    append(PacketTxFragment.txValue(prefs, "packet_slot_time", "300")).
                    append("\u33b3, ").
                    append(PacketTxFragment.txValue(prefs, "packet_max_retries", "10")).
                    append(", ").
                    append(PacketTxFragment.txValue(prefs, "packet_tx_tail", "20")).
                    append("\u33b3]");
                return sSb.toString();
            });
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, 2132017199);
    }
}
