/*
 * Runs the repeaters screen: callsign and SSID rows for two repeaters, each enabled by its own
 * toggle, with repeater two also needing repeater one. The change listener on either toggle
 * removes session_rms_channel_key before the new toggle value is accepted.
 */
package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import com.prisavia.woad.R;

/**
 * Packet — Repeaters.
 *
 * <p>Toggling Repeater 1 / 2 clears the RMS Channel selection.</p>
 */
public class RepeaterSettingsFragment extends PacketBaseFragment {

    /**
     * Clear the selected RMS channel by removing {@code session_rms_channel_key}.
     */
    public static boolean resetSessionChannel(final SharedPreferences prefs) {
        // Only removes the key and posts no placeholder channel, unlike the session screen's
        // reset. Always returns true so the listeners accept the change.
        if (prefs != null) {
            final SharedPreferences.Editor sEd = prefs.edit();
            if (sEd != null) {
                sEd.putString("session_rms_channel_key", null);
                sEd.apply();
            }
        }
        return true;
    }

    private boolean onRepeaterOneChanged(final Preference preference, final Object newValue) {
        return resetSessionChannel(getPrefs());
    }

    private boolean onRepeaterTwoChanged(final Preference preference, final Object newValue) {
        return resetSessionChannel(getPrefs());
    }

    /**
     * Enable the repeater rows according to the Repeater 1/2 toggles.
     */
    @Override
    protected void updateSummary(final Preference preference,
                                 final String key) {
        // The base update handles a null preference itself, so it runs before this method's own
        // null check.
        super.updateSummary(preference, key);

        if (null == preference) return;

        // Toggles are read from the preference's own store, which is null when the preference has
        // no manager. In that case no enable state changes.
        final SharedPreferences pref = preference.getSharedPreferences();
        if (null == key) return;

        if (key.equals("packet_repeater_one_enabled") || key.equals("packet_repeater_two_enabled")) {
            if (null == pref) return;
            final boolean useRepeaterOne = pref.getBoolean("packet_repeater_one_enabled", false);
            final boolean useRepeaterTwo = pref.getBoolean("packet_repeater_two_enabled", false);

            // Repeater one rows depend on the first toggle.
            setPreferenceEnabled("packet_repeater_one_callsign", useRepeaterOne);
            setPreferenceEnabled("packet_repeater_one_ssid", useRepeaterOne);

            // Repeater two needs repeater one enabled as well.
            setPreferenceEnabled("packet_repeater_two_enabled", useRepeaterOne);
            setPreferenceEnabled("packet_repeater_two_callsign", useRepeaterOne && useRepeaterTwo);
            setPreferenceEnabled("packet_repeater_two_ssid", useRepeaterOne && useRepeaterTwo);
        }
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, R.xml.preferences_packet_repeaters);

        configureShortCodePreference("packet_repeater_one_callsign");
        configureShortCodePreference("packet_repeater_two_callsign");
        configureSmallIntPreference("packet_repeater_one_ssid");
        configureSmallIntPreference("packet_repeater_two_ssid");

        // Toggling either repeater clears the channel selection.
        final Preference rp1 = findPreference("packet_repeater_one_enabled");
        if (rp1 != null) rp1.setOnPreferenceChangeListener(this::onRepeaterOneChanged);
        final Preference rp2 = findPreference("packet_repeater_two_enabled");
        if (rp2 != null) rp2.setOnPreferenceChangeListener(this::onRepeaterTwoChanged);
    }
}
