package settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

/**
 * Settings screen for the WIN RPR TNC profile. Only the transmit level field for the chosen mode stays
 * enabled.
 */
public class WinRprTncPreferences extends SettingsPreferenceFragment {
    private final String keyPrefix;
    private final int preferencesResId;

    public WinRprTncPreferences() {
        this("packet_scs_win_rpr_", R.xml.packet_win_rpr_tnc_preferences);
    }

    /** A profile with the same screen under its own keys (keyPrefix + "operating_mode" ...). */
    protected WinRprTncPreferences(String keyPrefix, int preferencesResId) {
        this.keyPrefix = keyPrefix;
        this.preferencesResId = preferencesResId;
    }

    /** Whether the driver sends the robust packet level (xr) for the mode. */
    protected boolean isRobustMode(String operatingMode) {
        return operatingMode.compareTo(getString(R.string.packet_operating_mode_packet_R300)) == 0;
    }

    /**
     * Disables all three level fields first, then re-enables the one the driver sends for the
     * mode: xf for 9600, xr for robust packet, xa for the rest.
     */
    private void updateTransmitLevelVisibility() {

        final String operatingMode =
            getPrefs().getString(keyPrefix + "operating_mode",
                                 getString(R.string.packet_operating_mode_dflt));

        setPreferenceEnabled(keyPrefix + "transmit_level_xa", false);
        setPreferenceEnabled(keyPrefix + "transmit_level_xf", false);
        setPreferenceEnabled(keyPrefix + "transmit_level_xr", false);

        if (operatingMode.compareTo(getString(R.string.packet_operating_mode_packet_9600)) == 0)
            setPreferenceEnabled(keyPrefix + "transmit_level_xf", true);
        else if (isRobustMode(operatingMode))
            setPreferenceEnabled(keyPrefix + "transmit_level_xr", true);
        else
            setPreferenceEnabled(keyPrefix + "transmit_level_xa", true);
    }

    @Override
    protected void updateSummary(final Preference preference, final String key) {
        // A key with no preference on this screen is ignored. A null key skips the enable refresh.
        if (preference == null)
            return;
        super.updateSummary(preference, key);
        if (key != null) {
            updateTransmitLevelVisibility(); }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

        initPreferences(savedInstanceState, rootKey, preferencesResId);

        // The three level fields are configured identically.
        configureIntegerPreference
            (keyPrefix + "transmit_level_xa", 4, 30L, 3000L);

        configureIntegerPreference
            (keyPrefix + "transmit_level_xf", 4, 30L, 3000L);

        configureIntegerPreference
            (keyPrefix + "transmit_level_xr", 4, 30L, 3000L);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        final Preference preference = findPreference(key);
        updateSummary(preference, key);

        // Pushes the stored value into the text field so it matches after a change. A missing key
        // shows as empty.
        if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).setText(sharedPreferences.getString(key, ""));
    }
}
