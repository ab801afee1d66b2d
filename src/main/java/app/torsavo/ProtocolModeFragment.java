/*
 * Screen for the shared modem settings and the choice between FEC and ARQ. Its protocol row both
 * summarises and opens the settings screen of whichever mode is stored under
 * torsavo1_protocol_mode, and it takes the text from the static formatters in FecSettingsFragment
 * and ArqSettingsFragment. setProtocolSummary installs a two-line summary, built from the same
 * stored values, on a preference that belongs to another screen.
 */
package app.torsavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.woad.R;

public class ProtocolModeFragment extends  TorsavoSettingsBase {

    /**
     * Only the exact strings FEC and ARQ select a formatter; any other stored mode, including an
     * empty one, shows a dash.
     */
    private CharSequence getProtocolSummary(@NonNull Preference pref) {
        String protocolMode = this.getPrefs().getString("torsavo1_protocol_mode", "");
        if (protocolMode.equals("FEC")) {
            return FecSettingsFragment.getFecSummary(getPrefs(), this.getContext());
        } else if (protocolMode.equals("ARQ")) {
            return ArqSettingsFragment.getArqSummary(getPrefs(), this.getContext());
        }
        return "-";
    }

    /**
     * Returns false when the stored mode is neither FEC nor ARQ, so the click is not consumed and
     * no screen opens.
     */
    private boolean onProtocolSelected(@NonNull Preference pref) {
        String protocolMode = this.getPrefs().getString("torsavo1_protocol_mode", "");
        TorsavoSettingsBase fragment = null;
        if (protocolMode.equals("FEC")) {
            fragment = new FecSettingsFragment();
        } else if (protocolMode.equals("ARQ")) {
            fragment = new ArqSettingsFragment();
        }
        if (fragment != null)
            return this.showFragment(fragment);
        return false;
    }

    public static void setProtocolSummary(@NonNull SharedPreferences prefs, @NonNull Preference summary, @Nullable Context context) {
        if (summary != null) {
            // The provider re-reads preferences each time the summary is requested, so the text
            // follows later edits. The context is captured once, when the provider is installed.
            summary.setSummaryProvider((preference) -> {
                String s = "";
                if (context != null) {
                    String status2 = "";
                    String protocolMode = prefs.getString("torsavo1_protocol_mode", "");
                    String hertz = context.getString(R.string.unit_hz);
                    String milliseconds = context.getString(R.string.unit_ms);

                    String status1 = String.format("%1$s, %2$s, %3$s, %4$s%5$s, %6$s%7$s, %8$s%9$s",
                            prefs.getString("torsavo1_drive_level", ""),
                            prefs.getString("torsavo1_squelch", ""),
                            prefs.getString("torsavo1_busy_detection", ""),
                            prefs.getString("torsavo1_tuning_range", ""),
                            hertz,
                            prefs.getString("torsavo1_leader_length", ""),
                            milliseconds,
                            prefs.getString("torsavo1_trailer_length", ""),
                            milliseconds);
                    if (protocolMode.equals("FEC")) {
                        status2 = FecSettingsFragment.getFecSummary(prefs, context);
                    } else if (protocolMode.equals("ARQ")){
                        status2 = ArqSettingsFragment.getArqSummary(prefs, context);
                    }
                    // For ARQ, the first line is ARQ: followed by the ARQ summary, and the second
                    // line holds the modem values. An unknown or empty mode still produces the
                    // colon, with an empty part after it.
                    s = String.format("%1$s: %2$s\n%3$s", protocolMode, status2, status1);
                }
                return s;
            });
        }
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_protocol_mode);

        this.configureIntegerPreference("torsavo1_drive_level", 3, 0L, 100L);
        this.configureIntegerPreference("torsavo1_tx_level", 4, 0L, 3000L);
        this.configureIntegerPreference("torsavo1_leader_length", 4, 120L, 2500L);

        Preference pref = findPreference("torsavo1_tnc_protocol_settings");
        if (pref != null) {
            pref.setSummaryProvider((preference) -> this.getProtocolSummary(preference));
            pref.setOnPreferenceClickListener((preference) -> this.onProtocolSelected(preference));
        }
    }
}
