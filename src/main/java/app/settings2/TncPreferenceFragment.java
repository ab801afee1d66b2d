/*
 * Abstract base for the packet settings screens. It loads the XML screen with the default shared
 * preferences and runs updateSummary once for each top-level preference. It also links the
 * hardware configuration entry to the Solnovex screen. The TNC type list is filled in
 * onViewCreated, after the XML has been inflated. Subclasses call initPreferences first in
 * onCreatePreferences, since it sets the preferences that getPrefs() returns to them.
 */
package app.settings2;

import tnc.TncRegistry;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.SettingsPreferenceFragment;

import app.modem.ModemRegistry;

import java.util.List;

public abstract class TncPreferenceFragment extends SettingsPreferenceFragment {

    /**
     * The pref argument is ignored; the text depends only on the stored preferences and the
     * context captured in initPreferences.
     */
    private CharSequence tncSummary(Context ctx, Preference pref) { return TncRegistry.describe(getPrefs(), ctx); }

    private boolean openSolnovexSettings(Preference preference) {
        SolnovexPreferenceFragment fragment = new SolnovexPreferenceFragment();
        return showFragment(fragment);
    }

    private void refreshHardwareConfiguration() {
        Preference pref = findPreference("tnc_hardware_configuration");
        if (pref != null) {
            // Turning the entry off and on makes it report a change, so its summary is recomputed
            // for the new TNC type.
            pref.setEnabled(false);
            pref.setEnabled(true);
        }
    }

    @Override
    protected void updateSummary(Preference pref, String key) {
        if (pref != null) {
            super.updateSummary(pref, key);
            // Subclasses that override updateSummary call this version first, so every screen
            // refreshes the hardware entry when the TNC type changes.
            if (key != null && (key.equals("packet_tnc_type"))) {
                refreshHardwareConfiguration();
            }
        }
    }

    // Populate packet tnc types
    private void populateTncTypes(Context ctx) {
        Preference pref = findPreference("packet_tnc_type");
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            // Labels and keys are parallel lists; the label at each index is shown for the key at
            // the same index.
            List<String> displayNames = ModemRegistry.getLabels(ctx);
            List<String> entryValues = ModemRegistry.getKeys();

            CharSequence[] displayNamesArray = displayNames.toArray(new CharSequence[0]);
            CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[0]);

            listPref.setEntries(displayNamesArray);
            listPref.setEntryValues(entryValuesArray);
            listPref.setSummary(listPref.getEntry()); // Set the summary to the current value
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireContext throws IllegalStateException when the fragment is not attached; the catch
        // then leaves the type list as the XML defines it.
        try {
            Context ctx = requireContext();
            populateTncTypes(ctx);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState, String rootKey, int xmlResId) {
        /*
         * Generic preference set-up from xml
         */
        Context ctx = getContext();
        // The context captured here is also the one the hardware summary provider uses later, so
        // it is null if the fragment was not attached at this point.
        if (ctx != null) {
            setPrefs(PreferenceManager.getDefaultSharedPreferences(ctx));
        } else {
            setPrefs(null);
        }

        // A "rootKey" argument takes priority over the parameter, so a screen can be opened at a
        // nested preference root.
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
            // Only direct children of the screen are visited, so preferences inside categories get
            // no initial updateSummary call.
            for (int index = 0; index < prefCount; index++) {
                Preference pref = getPreferenceScreen().getPreference(index);
                updateSummary(pref, pref.getKey());
            }
        }

        // Set up the summary provider and click action of the hardware configuration
        Preference pref = findPreference("tnc_hardware_configuration");
        // The hardware entry opens the SOLNOVEX settings, whatever TNC type is selected.
        if (pref != null) {
            // Set after the loop, so the summary provider does not yet exist when updateSummary
            // first runs.
            pref.setSummaryProvider(p -> tncSummary(ctx, p));
            pref.setOnPreferenceClickListener(this::openSolnovexSettings);
        }
    }

}
