package app.torsavo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

import java.util.List;

import app.alravex.TransportRegistry;

/**
 * Base for the TORSAVO settings screens. It loads the XML, fills summaries, and wires the TNC type
 * list and hardware entry shared by the subclasses.
 */
public abstract class TorsavoSettingsBase extends SettingsPreferenceFragment {

    /*
    *  Populate the available TNC types from the master list of TNC types.
    */
    private void populateTncTypes(@NonNull Context context) {
        Preference preference = findPreference("torsavo1_tnc_type");
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // Titles and ids are used as parallel arrays, so both lists must have the same length
            // and order. Each element must be a CharSequence, or toArray throws
            // ArrayStoreException.
            List<?> titleList = TransportRegistry.getTitles(context);
            List<?> valueList = TransportRegistry.getIds();
            CharSequence[] titles = titleList.toArray(new CharSequence[0]);
            CharSequence[] values = valueList.toArray(new CharSequence[0]);
            list.setEntries(titles);
            list.setEntryValues(values);
            // getEntry() is null when the stored value is not among the ids, which leaves no
            // summary.
            list.setSummary(list.getEntry());
        }
    }

    private CharSequence getTncHardwareSummary(@NonNull Context context, @NonNull Preference pref) {
        String tncType = getPrefs().getString("torsavo1_tnc_type", "");
        CharSequence address = TransportRegistry.getAddress(getPrefs(), context, tncType);
        return address;
    }

    private boolean onTncHardwareClick(@NonNull Preference pref) {
        String tncType = getPrefs().getString("torsavo1_tnc_type", "");
        return this.showFragment(TransportRegistry.getPreferences(tncType));
    }

    /* Shared initialisation, called from each subclass's onCreatePreferences with
     *  the preference XML resource to load.
     */
    @Override
    protected void initPreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey,
                                   int settings_xml_id) {
        Context context = this.getContext();
        // Prefs stay null when there is no context, so subclasses check getPrefs() before using
        // them.
        if (context != null) {
            setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
            // Rows of the modem and ARQ screens not shown yet get their defaults now, so the
            // summaries and a new session's settings are whole.
            PreferenceManager.setDefaultValues(context, R.xml.tnc_protocol_mode, true);
            PreferenceManager.setDefaultValues(context, R.xml.tnc_arq, true);
        } else
            setPrefs(null);
        // A "rootKey" argument overrides the rootKey parameter. If arguments exist but hold no
        // such key, the whole XML is loaded.
        if (this.getArguments()!= null) {
            setPreferencesFromResource(settings_xml_id, this.getArguments().getString("rootKey"));
        } else {
            setPreferencesFromResource(settings_xml_id, rootKey);
        }
        // automatically update summaries on fragment creation
        PreferenceGroup pg = getPreferenceScreen();
        // Only direct children of the screen get a summary here. Nested groups are not walked.
        if (pg != null) {
            int count = pg.getPreferenceCount();
            for (int idx = 0; idx < count; idx++) {
                Preference p = getPreferenceScreen().getPreference(idx);
                updateSummary(p, p.getKey());
            }
        }

        // hardware configuration entry: summary from the selected TNC type, click opens its settings
        Preference p = findPreference("torsavo1_tnc_hardware_configuration");
        if (p != null) {
            // The hardware summary and its target screen depend on the current TNC type, so both
            // are read when used, not at setup.
            p.setSummaryProvider((preference) -> this.getTncHardwareSummary(context, preference));
            p.setOnPreferenceClickListener((preference) -> this.onTncHardwareClick(preference));
        }
    }

    // override the default summary updater so that the hardware configuration
    // entry gets refreshed when the TNC type is changed
    @Override
    protected void updateSummary(Preference p, String key) {
        if (p != null) {
            super.updateSummary(p, key);
            // The hardware entry's summary comes from the TNC type, so it must be redrawn whenever
            // the type changes.
            if (key != null && key.equals("torsavo1_tnc_type"))
                refreshPreferenceByKey("torsavo1_tnc_hardware_configuration");
        }
    }


    /* refresh the list of TNC types if either this view is re-created (e.g. orientation change)
     * or if we return from a lower-level Fragment using an arrow or back
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // requireContext() throws IllegalStateException when detached. In that case the list
            // keeps its previous entries.
            populateTncTypes(this.requireContext());
        }
        catch (IllegalStateException ignore) {
            // we weren't able to get the context, so just skip it
        }
    }
}
