/*
 * Screen for the modem's TNC configuration values, loaded from tnc_tnc_config, plus a static
 * helper that lets a parent screen show those values in its own row. TncSettingsFragment calls
 * setConfigSummary on the row that opens this screen.
 */
package app.torsavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.woad.R;

public class TncConfigFragment extends  TorsavoSettingsBase {

    public static void setConfigSummary(@NonNull SharedPreferences prefs, @NonNull Preference summary, @Nullable Context context) {
        if (summary != null) {
            // The provider reads preferences at each request, so the parent's row reflects edits
            // made here; with a null context it returns an empty string. The fields appear in the
            // same order and format as the second line of the protocol summary.
            summary.setSummaryProvider((preference) -> {
                String s = "";
                if (context != null) {
                    String hertz = context.getString(R.string.unit_hz);
                    String milliseconds = context.getString(R.string.unit_ms);

                    s = String.format("%1$s, %2$s, %3$s, %4$s%5$s, %6$s%7$s, %8$s%9$s",
                            prefs.getString("torsavo1_drive_level", ""),
                            prefs.getString("torsavo1_squelch", ""),
                            prefs.getString("torsavo1_busy_detection", ""),
                            prefs.getString("torsavo1_tuning_range", ""),
                            hertz,
                            prefs.getString("torsavo1_leader_length", ""),
                            milliseconds,
                            prefs.getString("torsavo1_trailer_length", ""),
                            milliseconds
                    );
                }
                return s;
            });
        }
    }
    
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_tnc_config);

        this.configureIntegerPreference("torsavo1_drive_level", 3, 0L, 100L);
        this.configureIntegerPreference("torsavo1_leader_length", 4, 0L, 2500L);
    }
}
