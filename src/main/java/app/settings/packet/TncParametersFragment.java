package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import com.prisavia.woad.R;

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
        // The same row as the TX screen's summary; a null preference is ignored there.
        PacketTxFragment.bindTxSummary(prefs, preference);
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, R.xml.preferences_packet_tnc_parameters);
    }
}
