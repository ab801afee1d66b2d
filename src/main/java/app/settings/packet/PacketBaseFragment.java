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

import app.modem.ModemRegistry;

/**
 * Base for the packet settings screens that carry the TNC type selector
 * and its TNC hardware configuration row.
 */
public abstract class PacketBaseFragment extends SettingsPreferenceFragment {

    /** Summary for the TNC hardware configuration row, for the selected
     *  TNC type. */
    private CharSequence getTncHardwareSummary(final Context context, final Preference preference) {
        // The TNC type is read on every summary request, so the row follows later type changes.
        return ModemRegistry.getDescriptionFor(getPrefs(), context,
                getPrefs().getString("packet_tnc_type", ""));
    }

    /** Opens the preferences fragment for the selected TNC type via
     *  {@link ModemRegistry#getPreferencesFor(String)}. */
    private boolean openTncHardwareConfig(final Preference preference) {
        // An unset type is passed to the registry as "".
        return showFragment(ModemRegistry.getPreferencesFor(
                getPrefs().getString("packet_tnc_type", "")));
    }

    /** Toggle the TNC hardware configuration row off and on again so it
     *  is refreshed after a TNC type change. */
    private void refreshTncHardware() {
        final Preference tnc = findPreference("tnc_hardware_configuration");
        if (null != tnc) {
            tnc.setEnabled(false);
            tnc.setEnabled(true);
        }
    }

    /** Populate the TNC type {@link ListPreference} from
     *  {@link ModemRegistry#getLabels(Context)} and
     *  {@link ModemRegistry#getKeys()}. */
    private void populateTncTypes(final Context context) {
        final Preference preference = findPreference("packet_tnc_type");
        if (preference instanceof ListPreference) {
            final ListPreference mClp = (ListPreference) preference;
            final List<String> nameList = ModemRegistry.getLabels(context);
            final List<String> keyList  = ModemRegistry.getKeys();
            final CharSequence[] nameListArray = nameList.toArray(new CharSequence[0]);
            final CharSequence[] keyListArray  = keyList .toArray(new CharSequence[0]);
            mClp.setEntries(nameListArray);
            mClp.setEntryValues(keyListArray);
            mClp.setSummary(mClp.getEntry());
        }
    }

    /**
     * On TNC type change: refresh the TNC hardware configuration row.
     */
    @Override
    protected void updateSummary(final Preference preference,
                                 final String key) {
        // Unlike RepeaterSettingsFragment, a null preference returns before super is called.
        if (null == preference) return;

        super.updateSummary(preference, key);

        if (null == key) return;

        if (key.equals("packet_tnc_type")) refreshTncHardware();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // An IllegalStateException from D1() leaves the TNC type list unpopulated.
            populateTncTypes(requireContext());
        } catch (final IllegalStateException ignored) {}
    }

    @Override
    protected void initPreferences(final Bundle bundle, final String rootKey, final int xmlId) {
        final Context context = getContext();
        // Prefs must be set before k2 and the summary seeding below, which read them. A null
        // context leaves them null.
        if (null != context) setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        else setPrefs(null);

        // When y() is non-null, its "rootKey" entry wins over the rootKey argument.
        if (null != getArguments()) setPreferencesFromResource(xmlId, getArguments().getString("rootKey"));
        else             setPreferencesFromResource(xmlId, rootKey);

        // Seed every top-level row's summary once at screen load.
        {
            // Only direct children of the root are visited; nested groups are not recursed into.
            final PreferenceGroup root = getPreferenceScreen();
            if (null != root) {
                final int count = root.getPreferenceCount();
                for (int i = 0; i < count; ++i) {
                    final Preference pref = getPreferenceScreen().getPreference(i);
                    // Subclass overrides run here, so type-change refreshes fire during init,
                    // before the TNC row gets its providers below.
                    updateSummary(pref, pref.getKey());
                }
            }
        }

        final Preference tnc_hardware_configuration = findPreference("tnc_hardware_configuration");
        if (null != tnc_hardware_configuration) {
            // The lambda captures the context read at init, not a later one.
            tnc_hardware_configuration.setSummaryProvider((final Preference p) -> getTncHardwareSummary(context, p));
            tnc_hardware_configuration.setOnPreferenceClickListener((final Preference pref) -> openTncHardwareConfig(pref));
        }
    }
}
