/*
 * Builds the Solnovex TNC screen with two linked parts. The first is a device chosen by
 * manufacturer and model, whose configuration entry opens a fragment or an XML preference screen
 * from TncProfiles. The second is a connection type whose configuration entry opens the fragment
 * that TncRegistry gives for that type. Both list preferences are filled at runtime, and the model
 * list depends on the stored manufacturer. updateSummary reacts to changes of these keys by
 * refreshing the dependent entries and lists.
 */
package app.settings2;

import app.settings.XmlPreferenceFragment;

import app.solnovex.TncProfiles;

import tnc.TncRegistry;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ListOption;
import com.prisavia.common.OptionalListEntry;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;

import java.util.List;
import com.prisavia.woad.R;


/**
 * Solnovex TNC settings
 */
public class SolnovexPreferenceFragment extends SettingsPreferenceFragment {

    // Summary provider of the device configuration
    private CharSequence solnovexDeviceSummary(Preference preference) {
        // Both values default to an empty string when unset, and TncProfiles builds the summary
        // text from them.
        String mf = getPrefs().getString("packet_solnovex_device_manufacturer", "");
        String name = getPrefs().getString("packet_solnovex_device_model", "");

        return TncProfiles.getDeviceSummary(
                getPrefs(),
                getContext(),
                mf,
                name);
    }

    // Click listener: open the configuration of the selected device
    private boolean openSolnovexDevice(Preference preference) {
        // A fragment from TncProfiles takes priority over an XML resource.
        SettingsPreferenceFragment frag = TncProfiles.getConfigurationFragment(getPrefs());
        if (frag != null)
            return showFragment(frag);

        // Used only when no fragment exists; the resource is shown in a generic XML preference
        // screen.
        Integer resId = TncProfiles.getConfigurationResource(getPrefs());
        if (resId != null)
            return showFragment(new XmlPreferenceFragment(resId));

        // Returning false when the device has neither means the click is not handled.
        return false;
    }

    private CharSequence tncConnectionSummary(Preference preference) {
        String conn = getPrefs().getString("solnovex_tnc_connection_type", "");

        return TncRegistry.getSummary(getPrefs(), getContext(), conn);
    }

    private boolean openTncConnection(Preference preference) {
        String type = getPrefs().getString("solnovex_tnc_connection_type", "");
        // With no connection type stored, the click does nothing and returns false.
        if (!type.isEmpty()) {
            SettingsPreferenceFragment frag = TncRegistry.getPreferences(type);
            return showFragment(frag);
        }
        return false;
    }

    private void refreshTncConnectionConfiguration() {
        Preference pref = findPreference("solnovex_tnc_connection_configuration");
        if (pref != null) {
            // Turning the entry off and on again makes it report a change, so its summary provider
            // is queried again for the new connection type.
            pref.setEnabled(false);
            pref.setEnabled(true);
        }
    }

    // The device configuration depends on whether the selected device has one
    private void refreshSolnovexDeviceConfiguration() {
        Preference pref = findPreference("packet_solnovex_device_configuration");
        if (pref != null) {
            // This test must match openSolnovexDevice: the entry counts as having a configuration
            // only when a fragment or a resource exists.
            boolean v = (TncProfiles.getConfigurationFragment(getPrefs()) != null) || (TncProfiles.getConfigurationResource(getPrefs()) != null);
            // Setting the opposite state first ensures a real change is reported, so the summary
            // is redrawn whatever the final state v is.
            pref.setEnabled(!v);
            pref.setEnabled(v);
        }
    }

    /*
     * Populate the manufacturer list
     */
    private void populateDeviceManufacturers() {
        // Reads the list through the main activity instance, not through this fragment's context.
        List<ListOption> index = TncProfiles.getManufacturers(MainActivity.getInstance());

        setListEntries("packet_solnovex_device_manufacturer", index);
    }

    /*
     * Populate the model list of the selected manufacturer
     */
    private void populateDeviceModels() {
        String manufacturer = getPrefs().getString("packet_solnovex_device_manufacturer", "");

        // With no manufacturer stored, the model list keeps whatever entries it already had.
        if (!manufacturer.isEmpty()) {
            List<OptionalListEntry> entries = TncProfiles.getModels(MainActivity.getInstance(), manufacturer);
            setFilteredListEntries("packet_solnovex_device_model", entries);
        }
    }

    private void populateConnectionTypes(Context ctx) {
        Preference pref = findPreference("solnovex_tnc_connection_type");

        // The two lists are used as parallel arrays: the name at each index is shown for the type
        // value at the same index.
        List<String> entries = TncRegistry.getDisplayNames(ctx);
        List<String> entryValues = TncRegistry.getTypes();

        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;

            CharSequence[] entriesArray = entries.toArray(new CharSequence[0]);
            CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[0]);

            lp.setEntries(entriesArray);
            lp.setEntryValues(entryValuesArray);
            // If the stored value is not among the new values, getEntry gives null and the summary
            // is cleared.
            lp.setSummary(lp.getEntry()); // Set the summary to the current value
        }
    }

    @Override
    protected void updateSummary(Preference pref, String key) {
        if (pref != null) {
            super.updateSummary(pref, key);
            if (key != null) {
                switch (key) {
                    case "packet_solnovex_device_model":
                        refreshSolnovexDeviceConfiguration();
                        break;
                    case "packet_solnovex_device_manufacturer":
                        refreshSolnovexDeviceConfiguration();
                        // A new manufacturer makes the old model list invalid, so the list is
                        // rebuilt from the new manufacturer.
                        populateDeviceModels();
                        break;
                    case "solnovex_tnc_connection_type":
                        refreshTncConnectionConfiguration();
                        break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /*
     * Set preference views from resources
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /*
         * Generic preference initialization
         */
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_solnovex);

        // initPreferences has already run, so the lists below can read the shared preferences it
        // set.
        updateSummaryForKey("packet_solnovex_device_port");
        // Manufacturers are filled before models, because the model list reads the stored
        // manufacturer.
        populateDeviceManufacturers();
        populateDeviceModels();
        refreshSolnovexDeviceConfiguration();

        if (getPrefs() != null) {
            // Set up the SOLNOVEX device summary provider and click action
            Preference pref = findPreference("packet_solnovex_device_configuration");
            if (pref != null) {
                // The provider reads the preferences on each query, so the summary follows a new
                // manufacturer or model.
                pref.setSummaryProvider(p -> { return solnovexDeviceSummary(p); });
                pref.setOnPreferenceClickListener(p -> { return openSolnovexDevice(p); });
            }

            pref = findPreference("solnovex_tnc_connection_configuration");
            if (pref != null) {
                pref.setSummaryProvider(p -> { return tncConnectionSummary(p); });
                pref.setOnPreferenceClickListener(p -> { return openTncConnection(p); });
            }
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState, String rootKey, int xmlResId) {
        /*
         * Generic preference set-up from xml
         */
        Context ctx = getContext();
        // Without a context the fragment gets null preferences, and getPrefs() callers later in
        // this class do not check for that.
        if (ctx != null) {
            setPrefs(PreferenceManager.getDefaultSharedPreferences(ctx));
        } else {
            setPrefs(null);
        }

        // A "rootKey" argument overrides the parameter; if the arguments lack that key, the null
        // root inflates the whole XML screen.
        if (getArguments() != null) {
            setPreferencesFromResource(xmlResId, getArguments().getString("rootKey"));
        } else {
            setPreferencesFromResource(xmlResId, rootKey);
        }

        /*
         * Iterate over all preferences in this group and update their summary as required
         */
        PreferenceGroup pG = getPreferenceScreen();
        if (pG != null) {
            int prefCount = pG.getPreferenceCount();
            // Only direct children of the screen are visited, so preferences nested inside
            // categories get no initial updateSummary call here.
            for (int index = 0; index < prefCount; index++) {
                Preference pref = getPreferenceScreen().getPreference(index);
                updateSummary(pref, pref.getKey());
            }
        }

        // Runs after the loop, so the connection type list gets its entries and its summary last.
        if (ctx != null) {
            populateConnectionTypes(ctx);
        }
    }
}
