/*
 * Settings screen for FEC mode, plus a static formatter that gives the FEC summary shown by the
 * protocol screens.
 */
package app.torsavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prisavia.woad.R;

public class FecSettingsFragment extends  TorsavoSettingsBase {

    /**
     * Empty when context is null; otherwise the frame type, then the repeat count joined directly
     * to the retries unit.
     */
    public static String getFecSummary(@NonNull SharedPreferences prefs, @Nullable Context context) {
        String s = "";
        if (context != null) {
            String retries = context.getString(R.string.unit_retries);
            s = String.format("%1$s, %2$s%3$s",
                    prefs.getString("torsavo1_fec_frame_type", ""),
                    prefs.getString("torsavo1_fec_repeats", ""),
                    retries);
            // The default of true makes a missing key count as enabled, so the label is appended
            // unless false was explicitly stored.
            if (prefs.getBoolean("torsavo1_fec_id", true)) {
                s += ", " + context.getString(R.string.label_fec_id_enabled);
            }
        }
        return s;
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_fec);
    }
}
