/*
 * Screen for choosing the target station and channel of an outgoing session. The address and SSID
 * rows act as filters, and changing either one removes the stored channel key, so a new channel
 * has to be picked. The chosen channel is posted to the channel repository of MainActivity, and
 * this screen observes that repository to keep the channel row's summary current. Inside a
 * TerminalFragment the channel row is hidden.
 */
package app.torsavo;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.service.TorsavoOutgoingSession;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.TerminalFragment;

public class RmsChannelFragment extends TorsavoSettingsBase {

    /**
     * If the user changes the target station filters, we will null out the channel
     * to force re-selection.
     */
    private boolean clearRmsChannelKey(@Nullable SharedPreferences prefs) {
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("session_rms_channel_key", null);
                prefsEd.apply();
            }
            refreshPreferenceByKey("torsavo1_rms_channel");
        }
        return true;
    }

    private boolean onChannelPickerClick(@NonNull Preference pref) {
        return this.showSessionChannels();
    }

    /**
     * Runs for each value the repository emits. When formatChannelInfo returns null, a dash
     * replaces any stale channel text.
     */
    private void showChannelSummary(@Nullable ChannelEntry value) {
        Preference channelPref = findPreference("torsavo1_rms_channel");
        if (channelPref != null) {
            String info = null;
            info = TorsavoOutgoingSession.formatChannelInfo(value, this.getContext());
            if (info != null)
                channelPref.setSummary(info);
            else
                channelPref.setSummary("-");
        }
    }


    /**
     * Returning true lets the new address or SSID be saved while the old channel key is dropped.
     */
    private boolean onRmsChannelChanged(Preference preference, Object newValue) {
        this.clearRmsChannelKey(this.getPrefs());
        return true;
    }

    private void bindRmsChangeListener(@NonNull String prefKey) {
        Preference pref = this.findPreference(prefKey);
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) ->
                    onRmsChannelChanged(preference,newValue));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getPrefs() != null) {
            Preference pref = findPreference("torsavo1_rms_channel");
            if (pref != null) {
                if (this.getParentFragment() instanceof TerminalFragment) {
                    // hide the channel picker when shown inside the terminal
                    pref.setVisible(false);
                } else {
                    pref.setOnPreferenceClickListener((preference) -> this.onChannelPickerClick(preference));
                }
            }
        }
        this.loadPreferenceValue("torsavo1_rms_address");
        this.loadPreferenceValue("torsavo1_rms_ssid");
    }

    @Override
    public void onStart() {
        super.onStart();

        // handle setting up the channel info, if any
        if (this.getPrefs() != null) {
            // An empty key falls back to a fixed key rather than skipping the repository update.
            String channelId = this.getPrefs().getString("session_rms_channel_key", "");
            ChannelEntry entry = null;
            if (! channelId.isEmpty())
                entry = ChannelEntry.fromKey( channelId);
            else
                entry = ChannelEntry.fromKey("XXXXXX|0.0|0");
            if (entry != null) {
                MainActivity.getInstance().getChannelRepository().postChannel(entry);
                // Observing with the view lifecycle owner stops updates once the fragment's view
                // is destroyed.
                MainActivity.getInstance().getChannelRepository().channels.observe(this.getViewLifecycleOwner(),
                        (value) -> this.showChannelSummary((ChannelEntry) value));
            }

        }
    }

    @Override
    protected void updateSummary(Preference p, String key) {
        if (p != null)
            super.updateSummary(p, key);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState,rootKey, R.xml.tnc_rms_channel);
        // The row is hidden here at creation as well as in onResume, so it does not appear inside
        // the terminal.
        if (this.getParentFragment() instanceof TerminalFragment) {
            this.setPreferenceVisible("torsavo1_rms_channel", false);
        }
        this.configureShortCodePreference("torsavo1_rms_address");
        this.configureSmallIntPreference("torsavo1_rms_ssid");

        bindRmsChangeListener("torsavo1_rms_address");
        bindRmsChangeListener("torsavo1_rms_ssid");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "session_rms_channel_key" :
                String channelId = prefs.getString(key, "");
                ChannelEntry entry = ChannelEntry.fromKey( channelId);
                String addr = prefs.getString("torsavo1_rms_address", "");
                // The channel is kept only when its callsign starts with the current address
                // filter. For example, address AB1 matches callsign AB1XYZ, and an empty address
                // matches any callsign.
                if (entry != null  && entry.callsign.startsWith(addr)) {
                    MainActivity.getInstance().getChannelRepository().postChannel(entry);
                    return;
                }
                // channel wasn't selected yet, or was filtered
                Preference channelPref = this.findPreference("torsavo1_rms_channel");
                if (channelPref != null)
                    channelPref.setSummary("-");
                break;
            case "torsavo1_rms_address" : {
                this.loadPreferenceValue("torsavo1_rms_address");
                break;
            }
            case "torsavo1_rms_ssid" : {
                this.loadPreferenceValue("torsavo1_rms_ssid");
                break;
            }
            // Keys this screen does not handle are passed to the superclass handler.
            default :
                super.onSharedPreferenceChanged(prefs, key);
        }
    }
}
