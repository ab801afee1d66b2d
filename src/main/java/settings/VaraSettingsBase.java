package settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.List;

import app.vara.HardwareLayerRegistry;

/**
 * Shared part of the VARA session screens: the modem connection type list (vara_tnc_type) and the
 * entry that opens the chosen connection's own screen (vara_tnc_hardware_configuration).
 */
public abstract class VaraSettingsBase extends SettingsPreferenceFragment {

    private void populateTncTypes(Context context) {
        ListPreference list = findPreference("vara_tnc_type");
        if (list != null) {
            List<String> names = HardwareLayerRegistry.getLayerNames(context);
            List<String> values = HardwareLayerRegistry.getTypeNames();
            list.setEntries(names.toArray(new CharSequence[0]));
            list.setEntryValues(values.toArray(new CharSequence[0]));
            list.setSummary(list.getEntry());
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState, String rootKey, int settingsXmlId) {
        super.initPreferences(savedInstanceState, rootKey, settingsXmlId);
        Context context = getContext();
        if (context != null) {
            populateTncTypes(context);
        }
        Preference p = findPreference("vara_tnc_hardware_configuration");
        if (p != null) {
            // Read when shown or clicked, since both follow the connection type.
            p.setSummaryProvider(preference -> getPrefs() == null ? "" : HardwareLayerRegistry.describeLayer(
                    getPrefs(), preference.getContext(), getPrefs().getString("vara_tnc_type", "")));
            p.setOnPreferenceClickListener(preference -> getPrefs() != null && showFragment(
                    HardwareLayerRegistry.getPreferences(getPrefs().getString("vara_tnc_type", ""))));
        }
    }

    @Override
    protected void updateSummary(Preference p, String key) {
        if (p != null) {
            super.updateSummary(p, key);
            if ("vara_tnc_type".equals(key)) {
                refreshPreferenceByKey("vara_tnc_hardware_configuration");
            }
        }
    }
}
