/*
 * Runs the packet session screen: RMS address and SSID, a repeaters row that opens
 * RepeaterSettingsFragment, a script toggle, and an RMS channel row backed by the main activity's
 * channel repository. The chosen channel key is kept under session_rms_channel_key. onStart posts
 * the stored channel, or the placeholder, to the repository and observes it to keep the channel
 * summary current. Editing the address, SSID, script toggle or repeater toggles resets the
 * selection. onSharedPreferenceChanged reloads rows and re-posts a new channel key only when it
 * matches the RMS address.
 */
package app.settings.packet;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.TerminalFragment;
import com.prisavia.woad.R;

/**
 * Packet session screen — RMS channel picker, RMS address/SSID,
 * repeaters button, and the scripting toggle.
 */
public class PacketSettingsFragment extends PacketBaseFragment {

    /**
     * Clear the selected RMS channel. Selects the {@code "XXXXXX|0.0|0"}
     * placeholder channel, removes {@code session_rms_channel_key} and
     * refreshes the RMS Channel row.
     */
    private boolean resetSessionChannel(final SharedPreferences prefs) {
        // A null prefs skips the repository post and the row refresh, yet the method still returns
        // true so a change listener accepts the new value.
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The placeholder goes to the repository, whose observer from onStart then updates
                // the channel summary.
                MainActivity.getInstance().getChannelRepository().postChannel(ChannelEntry.fromKey("XXXXXX|0.0|0"));
                // A null value removes the key from SharedPreferences, and that removal also
                // reaches onSharedPreferenceChanged as session_rms_channel_key.
                ed.putString("session_rms_channel_key", null);
                ed.apply();
            }
            refreshPreferenceByKey("packet_rms_channel");
        }
        return true;
    }

    /** Summary provider for the repeaters screen row. */
    private CharSequence getPacketStatusSummary(final Preference preference) {
        return com.prisavia.service.PacketClientSession.formatRepeaterPath(getPrefs());
    }

    /**
     * Open the repeater settings screen.
     */
    private boolean openRepeaterSettings(final Preference preference) {
        return showFragment(new app.settings.packet.RepeaterSettingsFragment());
    }

    /**
     * Open the session channel list.
     */
    private boolean dismissScreen(final Preference preference) {
        // Click handler of the RMS channel row; it opens the session channel list.
        return showSessionChannels();
    }

    /**
     * Show the given channel as the RMS Channel summary, or "-" when it
     * has no description.
     */
    private void updateChannelSummary(final ChannelEntry channel) {
        final Preference rmsChannelPref = findPreference("packet_rms_channel");
        if (rmsChannelPref != null) {
            final String summary = com.prisavia.service.PacketClientSession.describeChannel(
                    channel, getContext());
            // Null and empty descriptions both show "-", the same text used when a channel key
            // does not match the RMS address.
            if (summary == null || summary.isEmpty()) {
                rmsChannelPref.setSummary("-");
            } else {
                rmsChannelPref.setSummary(summary);
            }
        }
    }

    /**
     * Change listener for every row bound in onCreatePreferences; the reset always returns true,
     * so the new value is always kept.
     */
    private boolean onResetChannelChange(final Preference preference, final Object newValue) {
        return resetSessionChannel(getPrefs());
    }

    private void bindChangeListener(final String key) {
        final Preference preference = findPreference(key);
        if (preference != null) preference.setOnPreferenceChangeListener(this::onResetChannelChange);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Preference rmsChannelPref = findPreference("packet_rms_channel");
        if (rmsChannelPref != null) {
            // Inside the terminal fragment the row is hidden again here; otherwise a click opens
            // the channel list.
            if (getParentFragment() instanceof TerminalFragment) {
                rmsChannelPref.setVisible(false);
            } else {
                rmsChannelPref.setOnPreferenceClickListener(this::dismissScreen);
            }
        }
        // Address and SSID rows are reloaded from storage each time the screen resumes.
        loadPreferenceValue("packet_rms_address");
        loadPreferenceValue("packet_rms_ssid");
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        // An empty stored key falls back to the placeholder key. If fromKey returns null, nothing
        // is posted or observed.
        final String lastPickKey = prefs.getString("session_rms_channel_key", "");
        final ChannelEntry saved = (lastPickKey.isEmpty()) ? ChannelEntry.fromKey("XXXXXX|0.0|0")
                                     : ChannelEntry.fromKey(lastPickKey);
        if (saved != null) {
            // Select the saved channel, then keep the summary in sync
            // with the selection.
            MainActivity.getInstance().getChannelRepository().postChannel(saved);
            // The observer is tied to the view lifecycle, and each emitted value is cast to
            // ChannelEntry before the summary is updated.
            MainActivity.getInstance().getChannelRepository().channels.observe(getViewLifecycleOwner(),
                    it -> updateChannelSummary((ChannelEntry) it));
        }
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, R.xml.preferences_packet_settings);

        // Hide the RMS Channel row when shown inside the terminal.
        if (getParentFragment() instanceof TerminalFragment) {
            setPreferenceVisible("packet_rms_channel", false);
        }

        configureShortCodePreference("packet_rms_address");
        configureSmallIntPreference("packet_rms_ssid");

        if (getPrefs() != null) {
            // Repeaters screen button + summary.
            final Preference repeatersScreen = findPreference("packet_repeaters_screen");
            if (repeatersScreen != null) {
                repeatersScreen.setSummaryProvider(this::getPacketStatusSummary);
                repeatersScreen.setOnPreferenceClickListener(this::openRepeaterSettings);
            }
        }

        // Changing any of these rows clears the channel selection.
        bindChangeListener("packet_rms_address");
        bindChangeListener("packet_rms_ssid");
        bindChangeListener("packet_script_enabled");
        bindChangeListener("packet_repeater_one_enabled");
        bindChangeListener("packet_repeater_two_enabled");
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Handled keys return early and skip the base handling; only unmatched keys reach super at
        // the end.
        switch (key) {
            case "packet_rms_address":
                loadPreferenceValue("packet_rms_address");
                return;
            case "packet_rms_ssid":
                loadPreferenceValue("packet_rms_ssid");
                return;
            case "packet_script_enabled": {
                final Preference sByP = findPreference("packet_script_enabled");
                // Sets the checkbox from storage so the toggle matches the stored value.
                if (sByP != null) ((CheckBoxPreference) sByP).setChecked(prefs.getBoolean(key, false));
                return;
            }
            case "packet_repeater_one_enabled":
            case "packet_repeater_two_enabled": {
                // Refresh the repeaters screen row.
                final Preference sRp = findPreference("packet_repeaters_screen");
                if (sRp != null) {
                    SettingsPreferenceFragment.refreshPreference(sRp);
                }
                // While repeater one is enabled, any repeater change clears the
                // channel selection.
                if (prefs.getBoolean("packet_repeater_one_enabled", false)) {
                    resetSessionChannel(prefs);
                }
                return;
            }
            case "session_rms_channel_key": {
                // Select the new channel if it belongs to the configured RMS
                // address; otherwise show no channel.
                final ChannelEntry joined = ChannelEntry.fromKey(
                        prefs.getString(key, ""));
                // For example, with RMS address AB1CD, a key whose callsign is AB1CD-10 is posted
                // to the repository, while a callsign not starting with the address only sets the
                // summary to "-".
                if (joined != null &&
                        joined.callsign.startsWith(prefs.getString("packet_rms_address", ""))) {
                    MainActivity.getInstance().getChannelRepository().postChannel(joined);
                } else {
                    final Preference rmsChannelPref = findPreference("packet_rms_channel");
                    if (rmsChannelPref != null) rmsChannelPref.setSummary("-");
                }
                return;
            }
        }
        super.onSharedPreferenceChanged(prefs, key);
    }
}
