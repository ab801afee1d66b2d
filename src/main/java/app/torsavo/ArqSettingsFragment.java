/*
 * Settings screen for ARQ mode, loaded from tnc_arq, plus a static formatter that other screens
 * call for a one-line ARQ summary. getArqSummary reads preferences at call time, so a summary
 * provider that calls it shows the current values.
 */
package app.torsavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prisavia.woad.R;

public class ArqSettingsFragment extends  TorsavoSettingsBase {

    /**
     * Returns an empty string when context is null, because the units and mode names come from
     * resources. Missing keys read as empty, which leaves blank fields between the commas.
     */
    public static String getArqSummary(@NonNull SharedPreferences prefs, @Nullable Context context) {
        String s = "";
        if (context != null) {
            String hertz = context.getString(R.string.unit_hz);
            String seconds = context.getString(R.string.unit_s);
            String retries = context.getString(R.string.unit_retries);
            String bandwidthMode = prefs.getString("torsavo1_arq_bandwidth_mode", "");
            String[] modeValues = context.getResources().getStringArray(R.array.torsavo_bandwidth_modes);
            // The two arrays are parallel: a value at index 2 of torsavo_bandwidth_modes is shown
            // as entry 2 of the names array. With no match, or a names array too short for the
            // index, the raw stored value is kept.
            for (int idx = 0; idx != modeValues.length; ++idx) {
                if (bandwidthMode.equals(modeValues[idx])) {
                    String[] modeNames = context.getResources().getStringArray(R.array.torsavo_bandwidth_mode_names);
                    if (idx < modeNames.length)
                        bandwidthMode = modeNames[idx];
                    break;
                }
            }
            s = String.format("%1$s, %2$s%3$s, %4$s%5$s, %6$s%7$s",
                    bandwidthMode,
                    prefs.getString("torsavo1_arq_bandwidth", ""),
                    hertz,
                    prefs.getString("torsavo1_arq_connect_request_repeats", ""),
                    retries,
                    prefs.getString("torsavo1_arq_timeout_seconds", ""),
                    seconds
            );
        }
        return s;
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_arq);

        this.configureIntegerPreference("torsavo1_arq_timeout_seconds", 3, 30L, 600L);
    }
}
