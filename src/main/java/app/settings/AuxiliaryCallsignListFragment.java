/*
 * Lists the defined tactical entries as nested preference screens. onViewCreated observes the
 * repository's item list, and each emission rebuilds the group "callsign_auxiliary_settings_group"
 * with one screen per entry, titled and keyed by its address and summarised as enabled or
 * disabled, plus a default-sender tag. The latest list is cached in accounts, so when a nested
 * screen is opened onNavigateToScreen can match its title back to an entry and push a
 * TacticalFragment for it. onDestroyView removes the observer again.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.ItemEntity;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.TacticalFragment;

import java.util.ArrayList;
import java.util.List;

public class AuxiliaryCallsignListFragment extends SettingsPreferenceFragment {
    /**
     * Holds ItemEntity objects from the latest emission, replaced whole on each rebuild and read
     * by onNavigateToScreen to map a title back to an entry.
     */
    final private List accounts = new ArrayList(1);

    public AuxiliaryCallsignListFragment() { }

    /***********************************************************************************************
     * Data operations
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * Add a preference screen for one of the accounts currently defined.
     */
    private void addAccountScreen(ItemEntity account, PreferenceScreen screen, PreferenceGroup group, String defaultSender) {
        PreferenceScreen preferenceScreen = new PreferenceScreen(screen.getContext(), null);
        StringBuilder summary = new StringBuilder(1);

        preferenceScreen.setTitle(account.address);
        // The address is both title and key; onNavigateToScreen relies on the title matching the
        // address.
        preferenceScreen.setKey(account.address);

        if (account.enabled) {
            summary.append(screen.getContext().getString(R.string.winlink_account_enabled));

            // The default-sender tag is added only to enabled entries, giving a summary of the
            // enabled label, then ", " and the lowercased default-sender label.
            if (defaultSender.compareTo(account.address) == 0) {
                String defaultSenderLabel = screen.getContext().getString(R.string.winlink_account_default_sender);

                if (defaultSenderLabel != null) {
                    summary.append(", ");
                    summary.append(defaultSenderLabel.toLowerCase());
                }
            }
        } else {
            // Disabled entries show only the disabled label, even when they match the default
            // sender.
            summary.append(screen.getContext().getString(R.string.winlink_account_disabled));
        }

        preferenceScreen.setSummary(summary);

        group.addPreference(preferenceScreen);

        // Give the nested screen a child preference
        EditTextPreference basePreference = new EditTextPreference(preferenceScreen.getContext());
        preferenceScreen.addPreference(basePreference);
    }

    /**
     * INTERNAL METHOD
     * Populate the preferences with the Winlink account address currently defined.
     */
    private void populateAccounts(PreferenceScreen screen, List addresses) {
        // When the group is missing, the list is still cached but nothing is drawn.
        PreferenceGroup group = (PreferenceGroup) screen.findPreference("callsign_auxiliary_settings_group");
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(screen.getContext());
        // The default sender is read once per rebuild, so a change to it shows only after the next
        // emission.
        String defaultSender = prefs.getString("message_default_sender", "");

        accounts.clear();
        accounts.addAll(addresses);

        if (group != null) {
            // Clearing first keeps repeated emissions from adding the same entries again.
            group.removeAll();

            for (Object account : accounts) {
                addAccountScreen((ItemEntity) account, screen, group, defaultSender);
            }
        }
    }


    /***********************************************************************************************
     * Overriding and extended methods
     **********************************************************************************************/


    @Override
    public void onDestroyView() {
        // Detaches the observer registered in onViewCreated against the same view lifecycle owner.
        MainActivity.getInstance().getTacticalRepository().getItems().removeObservers(getViewLifecycleOwner());

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PreferenceScreen screen = getPreferenceScreen();

        // The observer is tied to the view lifecycle, and each emission rebuilds the whole group
        // from the new list.
        MainActivity.getInstance().getTacticalRepository().getItems().observe(getViewLifecycleOwner(), value -> {
            List itemList = (List) value;

            populateAccounts(screen, itemList);
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.settings_tacticals_auxiliary);
    }

    @Override
    public void onNavigateToScreen(androidx.preference.PreferenceScreen preferenceScreen) {
        Context context = getContext();

        if (context != null) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs != null) {
                // Only the first entry whose address equals the opened screen's title is used; the
                // break stops the loop there.
                for (Object ob : accounts) {
                    CharSequence address = preferenceScreen.getTitle();

                    // A null title, or one no cached entry matches, opens nothing.
                    if ((address != null) && (address.equals(((ItemEntity) ob).address))) {
                        // Open the tactical fragment
                        MainActivity.getInstance().pushFragment(
                                new TacticalFragment((ItemEntity) ob, false), null);
                        break;
                    }
                }
            }
        }
    }

}
