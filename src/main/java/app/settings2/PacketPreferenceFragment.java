/*
 * Builds the packet settings screen, whose two entries open further screens: the addressing entry
 * opens the RMS screen and the TNC entry opens the TNC parameters screen. Each entry's summary
 * comes from a provider that is queried on demand. The helper object behind the addressing summary
 * is created in onCreatePreferences before that provider is attached. The updateSummary override
 * keeps the repeater fields enabled or disabled to match the two repeater toggles.
 */
package app.settings2;

import app.settings.packet.TncParametersFragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.service.SolnovexOutgoingSession;
import com.prisavia.woad.R;

public class PacketPreferenceFragment extends TncPreferenceFragment {

    /**
     * Stays null until onCreatePreferences runs, so addressingSummary may only be reached through
     * the provider attached after the assignment.
     */
    private SolnovexOutgoingSession addressingHelper = null;

    private CharSequence addressingSummary(Preference pref) {
        // Rebuilds the text from the current shared preferences on every call, so the summary
        // follows edits made on the RMS screen.
        return addressingHelper.buildSummary(getPrefs(), getContext());
    }

    private boolean openRmsSettings(Preference preference) {
        RmsPreferenceFragment frag = new RmsPreferenceFragment();
        return showFragment(frag);
    }

    private boolean openTncSettings(Preference preference) {
        TncParametersFragment frag = new TncParametersFragment();
        return showFragment(frag);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void updateSummary(Preference pref, String key) {
        if (pref != null) {
            super.updateSummary(pref, key);
            // The check runs only when one of the two toggles changes, or when the loop in
            // initPreferences reaches either toggle, so the enabled states start out matching the
            // stored values.
            if (key != null
                && (key.equals("packet_repeater_one_enabled") || key.equals("packet_repeater_two_enabled"))) {
                    SharedPreferences sp = pref.getSharedPreferences();
                    if (sp != null) {
                        boolean v1 = sp.getBoolean("packet_repeater_one_enabled", false);
                        boolean v2 = sp.getBoolean("packet_repeater_two_enabled", false);
                        setPreferenceEnabled("packet_repeater_one_callsign", v1);
                        setPreferenceEnabled("packet_repeater_one_ssid", v1);
                        // The second repeater's toggle is usable only while the first repeater is
                        // enabled.
                        setPreferenceEnabled("packet_repeater_two_enabled", v1);
                        // The second repeater's fields need both toggles; with one off and two on,
                        // the callsign and SSID stay disabled.
                        setPreferenceEnabled("packet_repeater_two_callsign", v1 && v2);
                        setPreferenceEnabled("packet_repeater_two_ssid", v1 && v2);
                    }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /*
         * Preference initialization
         */
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_solnovex_packet);

        // Must come before the summary provider below is set, since the provider calls into this
        // helper.
        addressingHelper = new SolnovexOutgoingSession();

        if (getPrefs() != null) {

            /*
             * Preferences that require a click action
             */
            Preference pref = findPreference("solnovex_addressing");
            if (pref != null) {
                pref.setSummaryProvider(p -> { return addressingSummary(p); });
                pref.setOnPreferenceClickListener(this::openRmsSettings);
            }

            pref = findPreference("tnc_configuration");
            if (pref != null) {
                // The TNC parameters class supplies the summary, so this entry shows the same text
                // as that screen.
                TncParametersFragment.setTncSummaryProvider(getPrefs(), pref);
                pref.setOnPreferenceClickListener(this::openTncSettings);
            }
        }
    }

}
