/*
 * Edits the RMS target (address, SSID, via list, script flag) and shows the RMS channel stored in
 * shared preferences. The channel travels through the main activity's channel repository: values
 * are posted to it and an observer writes each emitted entry into the channel entry's summary.
 * Editing any of the four bound settings clears the stored channel key. When the screen sits
 * inside the terminal fragment, the channel entry is hidden.
 */
package app.settings2;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.prisavia.service.PacketClientSession;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.TerminalFragment;
import com.prisavia.woad.R;

public class RmsPreferenceFragment extends TncPreferenceFragment {

    /**
     * Clears the stored channel and resets the shown channel, then returns true so that a change
     * listener calling it always accepts the new value.
     */
    private boolean resetRmsChannel(SharedPreferences sp) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Posts the entry parsed from the same fixed key that onStart uses when no key is
                // stored, so the observer resets the summary.
                MainActivity.getInstance().getChannelRepository().postChannel(ChannelEntry.fromKey("XXXXXX|0.0|0"));
                // A null value removes the key under the SharedPreferences contract, so later
                // reads fall back to their defaults.
                editor.putString("session_rms_channel_key", null);
                editor.apply();
            }
            // Refreshes the channel entry even when no editor was obtained.
            refreshPreferenceByKey("packet_rms_channel");
        }
        return true;
    }

    private boolean openChannelPicker(Preference preference) {
        return showSessionChannels();
    }

    private void updateChannelSummary(ChannelEntry channelEntry) {
        Preference pref = findPreference("packet_rms_channel");
        if (pref != null) {
            // The text comes from the session class; when it gives null, a dash is shown instead.
            String s = PacketClientSession.describeChannel(channelEntry, getContext());
            if (s != null) {
                pref.setSummary(s);
            } else {
                pref.setSummary("-");
            }
        }
    }

    private boolean onRmsChannelCleared(Preference pref, Object newValue) {
        return resetRmsChannel(getPrefs());
    }

    private void bindRmsPreference(String key) {
        Preference pref = findPreference(key);
        if (pref != null) {
            // Accepting a change to any bound setting also drops the chosen channel, since a
            // channel picked for the old target no longer applies.
            pref.setOnPreferenceChangeListener((x, n) -> onRmsChannelCleared(x, n));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The click handler is bound here and not at creation, and is skipped when the terminal
        // hosts this screen.
        Preference pref = findPreference("packet_rms_channel");
        if (pref != null) {
            if (getParentFragment() instanceof TerminalFragment) {
                // Shown from the terminal: no channel selection
                pref.setVisible(false);
            } else {
                pref.setOnPreferenceClickListener(this::openChannelPicker);
            }
        }

        /*
         * Reload the current values
         */
        loadPreferenceValue("packet_rms_address");
        loadPreferenceValue("packet_rms_ssid");
        loadPreferenceValue("packet_via_addresses");
    }


    /*
     * Select the stored channel and keep its summary up to date
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String key = sp.getString("session_rms_channel_key", "");
            // Either branch may still give null from fromKey; in that case nothing is posted or
            // observed.
            ChannelEntry channel = !key.isEmpty() ? ChannelEntry.fromKey(key) : ChannelEntry.fromKey("XXXXXX|0.0|0");
            if (channel != null) {
                MainActivity.getInstance().getChannelRepository().postChannel(channel);
                // Tied to the view lifecycle, so summary updates stop once the view is destroyed.
                MainActivity.getInstance().getChannelRepository().channels.observe(getViewLifecycleOwner(), entry -> {
                    updateChannelSummary((ChannelEntry) entry);
                });
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /*
         * Preference initialization
         */
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_solnovex_rms);

        // The same check runs again in onResume, so the entry stays hidden after the screen is
        // shown again.
        if (getParentFragment() instanceof TerminalFragment) {
            // Shown from the terminal: no channel selection
            setPreferenceVisible("packet_rms_channel", false);
        }

        // The address and SSID entries get their input setup from the base class before the change
        // listeners are attached.
        configureShortCodePreference("packet_rms_address");
        configureSmallIntPreference("packet_rms_ssid");

        bindRmsPreference("packet_rms_address");
        bindRmsPreference("packet_rms_ssid");
        bindRmsPreference("packet_via_addresses");
        bindRmsPreference("packet_script_enabled");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keep the displayed values in step with the stored preferences
        switch (key) {
            case "packet_rms_address":
                loadPreferenceValue("packet_rms_address");
                break;

            case "packet_rms_ssid":
                loadPreferenceValue("packet_rms_ssid");
                break;

            case "packet_script_enabled":
                CheckBoxPreference cpp = (CheckBoxPreference) findPreference("packet_script_enabled");
                if (cpp != null) {
                    cpp.setChecked(sp.getBoolean(key, false));
                }
                break;

            // A new via list reloads its field, then clears the channel the same way the change
            // listener does.
            case "packet_via_addresses":
                loadPreferenceValue("packet_via_addresses");
                // Via addresses changed: reset the selected channel
                resetRmsChannel(sp);
                break;

            case "session_rms_channel_key":
                ChannelEntry entry = ChannelEntry.fromKey(sp.getString(key, ""));
                // The channel is kept only if its callsign begins with the stored RMS address;
                // with address "AB1", a callsign "AB1-10" is posted and "CD2" shows a dash. With
                // no address stored the prefix is empty, so any parsed entry is posted.
                if (entry == null || !entry.callsign.startsWith(sp.getString("packet_rms_address", ""))) {
                    Preference pref = findPreference("packet_rms_channel");
                    if (pref != null) {
                        pref.setSummary("-");
                    }
                } else {
                    MainActivity.getInstance().getChannelRepository().postChannel(entry);
                }
                break;

            // Keys not handled here, such as the TNC type, get the inherited handling.
            default:
                // Pass to TncPreferenceFragment
                super.onSharedPreferenceChanged(sp, key);
                break;
        }
    }

}
