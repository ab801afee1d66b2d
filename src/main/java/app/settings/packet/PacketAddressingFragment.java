/*
 * Hub screen for packet addressing that opens the detailed settings and the TNC parameters as
 * sub-screens. After the XML is loaded, a PacketClientSession is created, and it builds the
 * addressing summary from the current preferences. Both entries get summary providers and click
 * listeners that call showFragment. Whenever the base class refreshes the summary of a repeater
 * switch, the repeater callsign and SSID fields are enabled or disabled to match the switches.
 */
package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.service.PacketClientSession;
import com.prisavia.woad.R;

/**
 * Packet callsign and SSID settings.
 */
public class PacketAddressingFragment extends PacketBaseFragment {
    /**
     * Assigned in onCreatePreferences before the summary provider that uses it is installed.
     * getAddressingSummary depends on that order.
     */
    private PacketClientSession service = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.packet_addressing_preferences);

        service = new PacketClientSession();

        final SharedPreferences preferences = getPrefs();
        // Without shared preferences, neither entry gets a summary provider or click listener.
        if (preferences == null) return;

        Preference prefAddressing = findPreference("packet_addressing");
        if (prefAddressing != null) {
            prefAddressing.setSummaryProvider(this::getAddressingSummary);
            prefAddressing.setOnPreferenceClickListener(this::onAddressingClick);
        }
        Preference prefTnc = findPreference("tnc_configuration");
        if (prefTnc != null) {
            // The TNC summary comes from TncParametersFragment's static helper, so both screens
            // show the same text.
            TncParametersFragment.setTncSummaryProvider(getPrefs(), prefTnc);
            prefTnc.setOnPreferenceClickListener(this::onTncConfigClick);
        }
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
    protected void updateSummary(Preference p, String key) {
        if (p == null) return;
        super.updateSummary(p, key);

        // For usability, handle the enabling/disabling of the repeater address
        // settings based on the enabling/disabling of the repeaters themselves
        if (key != null && (key.equals("packet_repeater_one_enabled") ||
                key.equals("packet_repeater_two_enabled"))) {
            final SharedPreferences sharedPreferences = p.getSharedPreferences();
            if (sharedPreferences != null) {
                boolean enable1 = sharedPreferences.getBoolean("packet_repeater_one_enabled", false);
                boolean enable2 = sharedPreferences.getBoolean("packet_repeater_two_enabled", false);

                // Repeater two's switch depends on repeater one, and repeater two's fields need
                // both switches on. Example: one off and two on disables all five entries.
                setPreferenceEnabled("packet_repeater_one_callsign", enable1);
                setPreferenceEnabled("packet_repeater_one_ssid", enable1);
                setPreferenceEnabled("packet_repeater_two_enabled", enable1);
                setPreferenceEnabled("packet_repeater_two_callsign", enable1 && enable2);
                setPreferenceEnabled("packet_repeater_two_ssid", enable1 && enable2);
            }
        }
    }

    private boolean onAddressingClick(Preference p) {
        // The result of showFragment is returned as the click-handled flag.
        return showFragment(new PacketSettingsFragment());
    }

    private CharSequence getAddressingSummary(Preference p) {
        // Recomputed each time the summary is shown, from the current preferences and context.
        return service.getSummary(getPrefs(), getContext());
    }

    private boolean onTncConfigClick(Preference p) {
        return showFragment(new TncParametersFragment());
    }
}
