/*
 * Shows one settings tile that opens the PacketChannelFragment2 screen when clicked. The tile's
 * summary is the multi-line text that PacketChannelFragment2.describeVfo builds from the shared
 * preferences. Each preference change passes the matching row to the base class's updateSummary
 * and, for text fields, copies the stored string back into the field.
 */
package app.welvito;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

/**
 * Preference screen whose "configure" tile opens PacketChannelFragment2 and
 * shows the current band channel settings as its summary.
 */
public class PacketChannelConfigFragment extends SettingsPreferenceFragment {
    /**
     * The result of showFragment becomes the click listener's return value, which tells the
     * preference framework whether the click was handled.
     */
    private boolean openPacketChannelScreen(@NonNull Preference preference) {
        return showFragment(new PacketChannelFragment2());
    }

    @NonNull
    private CharSequence summarizeChannel(Preference preference) {
        // Without an attached context, the resources that describeVfo reads are unavailable, so a
        // dash is shown instead.
        if (getContext() != null) {
            return PacketChannelFragment2.describeVfo(getPrefs(), getContext());
        } else {
            return "-";
        }
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        // findPreference returns null for keys that are not on this screen, so changes to other
        // settings are ignored here.
        if (preference != null) {
            super.updateSummary(preference, key);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.packet_channel2_prefs);

        // If packet_channel2_prefs has no preference with this key, the screen still loads, but no
        // tile opens the channel screen and no summary is shown.
        Preference configure = findPreference("packet_channel_band_configure");
        if (configure != null) {
            configure.setOnPreferenceClickListener(
                (@NonNull Preference preference) -> openPacketChannelScreen(preference)
            );
            // The summary provider computes the text each time the summary is requested, so it
            // reflects the current stored values rather than a cached string.
            configure.setSummaryProvider(this::summarizeChannel);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        updateSummary(preference, key);

        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            editTextPreference.setText(sharedPreferences.getString(key, ""));
        }
    }
}
