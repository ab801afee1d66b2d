/*
 * Shows the packet channel screen with one entry per band. Each entry opens that band's detail
 * screen and displays a summary built from the band's stored preferences. Preference changes
 * refresh the summaries and enable the band entries according to the stored USB TNC band choice.
 * The band A and band B handlers differ only in the letter they pass.
 */
package app.welvito;

import com.prisavia.woad.R;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

public class PacketChannelFragment extends SettingsPreferenceFragment {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.packet_channel);

        // The entry may be absent from the layout, so listeners are attached only when it is
        // found.
        Preference bandA = findPreference("packet_channel_band_a_configure");
        if (bandA != null) {
            bandA.setOnPreferenceClickListener(this::openBandASettings);
            // The summary provider recomputes the text on demand from the stored preferences.
            bandA.setSummaryProvider(this::bandASummary);
        }

        Preference bandB = findPreference("packet_channel_band_b_configure");
        if (bandB != null) {
            bandB.setOnPreferenceClickListener(this::openBandBSettings);
            bandB.setSummaryProvider(this::bandBSummary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null preference is ignored by updateSummary; edit-text fields are re-synced from
        // storage, with a missing value becoming an empty string.
        Preference pref = findPreference(key);
        updateSummary(pref, key);
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(prefs.getString(key, ""));
        }
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        if (preference != null) {
            super.updateSummary(preference, key);
            // Only a non-null key triggers recomputing which band entries are enabled.
            if (key != null) {
                updateConfigureState();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens band A's detail screen, passing the letter that selects its layout and keys.
     */
    private boolean openBandASettings(Preference preference) {
        return showFragment(new BandChannelFragment("a"));
    }

    private CharSequence bandASummary(Preference preference) {
        // Without an attached context no resources can be read, so a dash is shown instead.
        if (getContext() != null) {
            return BandChannelFragment.buildBandSummary(getPrefs(), getContext(), "a");
        } else {
            return "-";
        }
    }

    private boolean openBandBSettings(Preference preference) {
        return showFragment(new BandChannelFragment("b"));
    }

    private CharSequence bandBSummary(Preference preference) {
        if (getContext() != null) {
            return BandChannelFragment.buildBandSummary(getPrefs(), getContext(), "b");
        } else {
            return "-";
        }
    }


    /**
     * Enables the band entries from the stored USB TNC band. A alone or B alone enables only that
     * band's entry, while both and off enable both entries. A value matching none of these leaves
     * the states unchanged.
     */
    private void updateConfigureState() {
        String usbTncBand;

        usbTncBand = getPrefs().getString("packet_usb_tnc_band_d72", getString(R.string.preferenceUSBTNCBandValueA));

        if (usbTncBand.equals(getString(R.string.preferenceUSBTNCBandValueA))) {
            setPreferenceEnabled("packet_channel_band_a_configure", true);
            setPreferenceEnabled("packet_channel_band_b_configure", false);
        } else if (usbTncBand.equals(getString(R.string.preferenceUSBTNCBandValueB))) {
            setPreferenceEnabled("packet_channel_band_a_configure", false);
            setPreferenceEnabled("packet_channel_band_b_configure", true);
        } else if (usbTncBand.equals(getString(R.string.preferenceUSBTNCBandValueA_and_B))) {
            setPreferenceEnabled("packet_channel_band_a_configure", true);
            setPreferenceEnabled("packet_channel_band_b_configure", true);
        } else if (usbTncBand.equals(getString(R.string.preferenceUSBTNCBandValueOff))) {
            setPreferenceEnabled("packet_channel_band_a_configure", true);
            setPreferenceEnabled("packet_channel_band_b_configure", true);
        }
    }
}
