package app.settings.packet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.List;

import app.modem.KissLayer2;

import app.welvito.KissDeviceHelper;
import app.settings.XmlPreferenceFragment;
import com.prisavia.woad.R;

/**
 * KISS TNC screen: device manufacturer and model, device port and connection type. Subclasses
 * reuse its initPreferences.
 */
public class KissSettingsFragment extends SettingsPreferenceFragment {

    /**
     * Summary provider for the kiss device configuration row, built from
     * the selected manufacturer and model.
     */
    private CharSequence getKissDeviceSummary(final Preference preference) {
        final String manufacturer = getPrefs().getString("packet_kiss_device_manufacturer", "");
        final String model        = getPrefs().getString("packet_kiss_device_model",        "");
        // Unset manufacturer or model reach the helper as "".
        return KissDeviceHelper.getDeviceSummary(getPrefs(), getContext(), manufacturer, model);
    }

    /**
     * Open the configuration screen of the selected kiss device: its own
     * fragment if there is one, else a screen built from its XML id.
     */
    private boolean openKissDeviceConfig(final Preference preference) {
        final SettingsPreferenceFragment clpef =
                KissDeviceHelper.getDeviceFragment(getPrefs());
        // A device fragment takes precedence over an XML id. Returns false when the device has
        // neither.
        if (null != clpef) return showFragment(clpef);
        final Integer mXmlId = KissDeviceHelper.getDeviceXmlId(getPrefs());
        if (null != mXmlId) return showFragment(new XmlPreferenceFragment(mXmlId));
        return false;
    }

    /** Summary for the kiss connection configuration row, for the selected
     *  connection type. */
    private CharSequence getKissConnectionSummary(final Preference preference) {
        final String connectionType = getPrefs().getString("kiss_tnc_connection_type", "");
        return KissLayer2.getSummaryFor(getPrefs(), getContext(), connectionType);
    }

    /** Opens the preferences fragment for the selected kiss connection
     *  type, if one is selected. */
    private boolean openKissConnectionConfig(final Preference preference) {
        final String connectionType = getPrefs().getString("kiss_tnc_connection_type", "");
        // With no connection type selected, no screen opens and false is returned.
        if (!connectionType.isEmpty())
            return showFragment(KissLayer2.createPreferences(connectionType));
        return false;
    }

    /** Toggle the connection configuration row off and on again so it is
     *  refreshed after a connection type change. */
    private void refreshConnectionConfig() {
        final Preference kissConnectionConfig = findPreference("kiss_tnc_connection_configuration");
        if (null != kissConnectionConfig) {
            kissConnectionConfig.setEnabled(false);
            kissConnectionConfig.setEnabled(true);
        }
    }

    /** Refresh the kiss device configuration row on manufacturer/model
     *  change, depending on whether the device has a configuration. */
    private void refreshDeviceConfig() {
        final Preference kissDeviceConfig = findPreference("packet_kiss_device_configuration");
        if (null != kissDeviceConfig) {
            final boolean hasPreset =
                    (null != KissDeviceHelper.getDeviceFragment(getPrefs())) ||
                    (null != KissDeviceHelper.getDeviceXmlId(getPrefs()));
            // The two calls always get opposite values, so the row ends on hasPreset after passing
            // through the other value.
            kissDeviceConfig.setEnabled(!hasPreset);
            kissDeviceConfig.setEnabled(hasPreset);
        }
    }

    /** Populate the manufacturer dropdown from {@link KissDeviceHelper}. */
    private void populateManufacturers() {
        final Context context = getContext();
        if (null != context)
            setListEntries("packet_kiss_device_manufacturer", KissDeviceHelper.getManufacturers(context));
    }

    /**
     * Populate the model dropdown for the currently-selected
     * manufacturer.
     */
    private void populateModels() {
        final String manufacturer = getPrefs().getString("packet_kiss_device_manufacturer", "");
        // With no manufacturer the model list is left as it was, not cleared.
        if (manufacturer.isEmpty()) return;

        final Context context = getContext();
        if (null == context) return;
        setFilteredListEntries("packet_kiss_device_model",
                               KissDeviceHelper.getModels(context, manufacturer));
    }

    private void populateConnectionTypes(final Context context) {
        final Preference audio_device_list = findPreference("kiss_tnc_connection_type");
        // Both lists are fetched even when the row is not a ListPreference.
        final List<String> nameList =
                KissLayer2.getDisplayNames(context);
        final List<String> keyList  =
                KissLayer2.getIdentifiers();
        if (audio_device_list instanceof ListPreference) {
            final ListPreference audio_io_device_list = (ListPreference) audio_device_list;

            // Names and identifiers pair by index and must stay in the same order and length.
            final CharSequence[] nameListArray = nameList.toArray(new CharSequence[0]);
            final CharSequence[] keyListArray  = keyList .toArray(new CharSequence[0]);

            audio_io_device_list.setEntries(nameListArray);
            audio_io_device_list.setEntryValues(keyListArray);
            audio_io_device_list.setSummary(audio_io_device_list.getEntry());
        }
    }

    /**
     * On manufacturer change: refresh the kiss device configuration row and
     * re-populate the model dropdown. On connection type change: refresh
     * the connection configuration row. On model change: refresh the kiss
     * device configuration row only.
     */
    @Override
    protected void updateSummary(final Preference preference,
                                 final String key) {
        if (null == preference) return;

        super.updateSummary(preference, key);

        if (null == key) return;

        switch (key) {
            case "packet_kiss_device_manufacturer":
                // The device row is refreshed before the models are repopulated for the new
                // manufacturer.
                refreshDeviceConfig();
                populateModels();
                break;
            case "packet_kiss_device_model":
                refreshDeviceConfig();
                break;
            case "kiss_tnc_connection_type":
                refreshConnectionConfig();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        initPreferences(bundle, rootKey, R.xml.preferences_kiss_settings);

        updateSummaryForKey("packet_kiss_device_port");

        // Populate manufacturer + model options.
        populateManufacturers();
        // Models depend on the stored manufacturer, so they are filled after the manufacturers.
        populateModels();

        refreshDeviceConfig();

        // Without prefs, neither configuration row gets a summary or click handler.
        if (null != getPrefs()) {
            final Preference kiss_device_configuration = findPreference("packet_kiss_device_configuration");
            if (null != kiss_device_configuration) {
                kiss_device_configuration.setSummaryProvider((final Preference p) -> getKissDeviceSummary(p));
                kiss_device_configuration.setOnPreferenceClickListener((final Preference pref) -> openKissDeviceConfig(pref));
            }

            final Preference kiss_tnc_connection_configuration = findPreference("kiss_tnc_connection_configuration");
            if (null != kiss_tnc_connection_configuration) {
                kiss_tnc_connection_configuration.setSummaryProvider((final Preference p) -> getKissConnectionSummary(p));
                kiss_tnc_connection_configuration.setOnPreferenceClickListener((final Preference pref) -> openKissConnectionConfig(pref));
            }
        }
    }

    @Override
    protected void initPreferences(final Bundle bundle, final String rootKey, final int xmlId) {
        final Context context = getContext();
        if (null != context) setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        else setPrefs(null);

        // When y() is non-null, its "rootKey" entry wins over the rootKey argument.
        if (null != getArguments()) setPreferencesFromResource(xmlId, getArguments().getString("rootKey"));
        else             setPreferencesFromResource(xmlId, rootKey);

        // Seed every top-level row's summary once at screen load.
        {
            final PreferenceGroup root = getPreferenceScreen();
            if (null != root) {
                final int count = root.getPreferenceCount();
                for (int i = 0; i < count; ++i) {
                    final Preference pref = getPreferenceScreen().getPreference(i);
                    // The updateSummary switch runs here, so device refreshes and model population
                    // can happen before connection types are filled below.
                    updateSummary(pref, pref.getKey());
                }
            }
        }

        // Connection types are filled after seeding, so that row's seeded summary predates its
        // entries.
        if (null != context) populateConnectionTypes(context);
    }
}
