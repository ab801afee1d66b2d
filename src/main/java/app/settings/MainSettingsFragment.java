/*
 * Top-level settings screen. onCreatePreferences registers for shared-preference changes, inflates
 * settings_main (from a "rootKey" argument when one is given), refreshes every top-level summary,
 * attaches range validation to "ssid" and wires each sub-screen entry to a summary provider, a
 * click handler or both. Each click handler replaces the container this fragment occupies with the
 * sub-screen and adds it to the back stack. onViewCreated observes the tactical repository to
 * summarise its entries, and onDestroyView removes that observer. onDisplayPreferenceDialog sends
 * template preferences to a TemplatePreferenceDialog and all others to the base class.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.preferences.WinlinkSettingsFragment;
import com.prisavia.woad.ItemEntity;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.TacticalsFragment;

import java.util.List;
import java.util.Locale;

public class MainSettingsFragment extends SettingsPreferenceFragment {
    public MainSettingsFragment() { }


    /***********************************************************************************************
     * Preference value validation
     **********************************************************************************************/

    /**
     * Validate the input as a having a value between 0 and 15.
     */
    private boolean validateSequenceNumber(Preference preference, Object newValue) {
        // -1 is out of range, so text that fails to parse or is not in canonical form is rejected
        // by the range check below.
        int input = -1;

        String inValue = newValue.toString().trim();

        if (!inValue.isEmpty()) {
            try {
                int temp = Integer.parseInt(inValue);
                String temppc = Integer.toString(temp);
                // The round trip rejects non-canonical text: "07" parses to 7, prints as "7", does
                // not match, and input stays -1; "-3" round-trips but fails the range.
                if (temppc.equals(inValue)) {
                    input = temp;
                }
            } catch (java.lang.NumberFormatException ignore) { }
        } else {
            // An empty field counts as 0 and is accepted.
            input = 0;
        }

        boolean isValid = false;
        // Inclusive range: "15" passes, while "16" is rejected and the ssid_info warning is shown.
        if ((input >= 0) && (input <= 15)) {
            isValid = true;
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.ssid_info), true, false);
        }

        return isValid;
    }


    /***********************************************************************************************
     * Handle the interaction with the screen
     **********************************************************************************************/

    /**
     * Return a string that represents the message section templates currently available.
     */
    private CharSequence getMessageTemplateSummary(Preference preference) {
        // Builds a summary such as "X [3, 4]" from the template list X, sequence "3" and length
        // "4"; both numbers default to "0" when unset, and Locale.US keeps the format fixed.
        String templateList = MessageTemplatePreferences.joinTemplatesCommaSeparated(getPrefs(), getContext());
        return String.format(Locale.US, "%1$s [%2$s, %3$s]", templateList,
                getPrefs().getString("sequence_number", "0"),
                getPrefs().getString("sequence_number_length", "0"));
    }

    /**
     * Tints the screen's icons with the theme's primary text color, passing white as the third
     * argument; onCreatePreferences posts it only below API 21.
     */
    private void applyPrimaryTextColor() {
        int textColor = MainActivity.resolveThemeColor(
                getContext(),
                android.R.attr.textColorPrimary,
                Color.WHITE);
        tintPreferenceIcons(getPreferenceScreen(), textColor);
    }

    /**
     * Open the message template settings.
     */
    private boolean openMessageTemplate(Preference preference) {
        // Swaps this fragment's own container for the sub-screen; the back stack entry lets Back
        // return here, and returning true marks the click as handled.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), new TemplateSettingsFragment())
                .addToBackStack(null)
                .commit();

        return true;
    }


    /***********************************************************************************************
     * Handle the interaction with the screen
     **********************************************************************************************/

    /**
     * Return a string that represents the save folder currently specified.
     */
    private CharSequence getSaveFolderSummary(Preference preference) {
        // A fresh NmeaSource is created only to compute the storage summary; it is never attached.
        NmeaSource fragment = new NmeaSource();

        return fragment.getStorageSummary(getContext());
    }

    /**
     * Open the save folder settings.
     */
    private boolean openSaveFolder(Preference preference) {
        // Same container swap and back-stack entry as the template screen, here for the save
        // folder fragment.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), new NmeaSource())
                .addToBackStack(null)
                .commit();

        return true;
    }


    /***********************************************************************************************
     * Handle the interaction with the screen
     **********************************************************************************************/

    /**
     * Handle the opening of the tactical addresses fragment.
     */
    private boolean openTacticals(Preference preference) {
        // Opens the tactical entries list in place of this screen, reachable again with Back.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), new TacticalsFragment())
                .addToBackStack(null)
                .commit();

        return true;
    }

    /***********************************************************************************************
     * Handle the interaction with the screen
     **********************************************************************************************/

    /**
     * Handle the opening of the Winlink account address fragment.
     */
    private boolean openWinlinkAccount(Preference preference) {
        // Same container swap and back-stack entry, here for the account screen.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), new WinlinkSettingsFragment())
                .addToBackStack(null)
                .commit();

        return true;
    }

    /***********************************************************************************************
     * Handle the application-level appearance settings screen
     **********************************************************************************************/

    private CharSequence getAppAppearanceSummary(Preference preference) {
        // Summary text is computed lazily by the summary provider each time the entry is shown.
        return AppearancePreferences.buildSummary(getContext());
    }

    /**
     * Open the per-application appearance fragment.
     */
    private boolean openAppAppearance(Preference preference) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), new AppearancePreferences())
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * Open the Android app-info page for this app.
     */
    private boolean openAppSettings(Preference preference) {
        // The "package" URI built from this app's package name makes the system open this app's
        // details page, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", requireActivity().getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no activity can handle the intent, the exception is swallowed and the click still
        // counts as handled.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            // Do nothing
        }
        return true;
    }


    /***********************************************************************************************
     * Overriding and extended methods
     **********************************************************************************************/

    @Override
    public void onDestroyView() {
        // Removes the observer added in onViewCreated, using the same view lifecycle owner, before
        // the view is torn down.
        MainActivity.getInstance().getTacticalRepository().getItems().removeObservers(getViewLifecycleOwner());

        super.onDestroyView();
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        // The base class sets the summary first; for template preferences the value from their own
        // getSummary is then applied again on top.
        super.updateSummary(preference, key);

        // Ensure that we put the template summary back in place if it is the one changing
        if ((preference != null) && (preference instanceof PreferenceTemplate)) {
            ((PreferenceTemplate)preference).setSummary
                    (((PreferenceTemplate) preference).getSummary());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tactical summary is wired only when the layout contains this entry.
        Preference categoryPreference = findPreference("preference_tacticals");

        if (categoryPreference != null) {
            // Each emission installs a fresh summary provider that captures that emission's list.
            MainActivity.getInstance().getTacticalRepository().getItems().observe(getViewLifecycleOwner(), value -> {
                        List<ItemEntity> list = (List<ItemEntity>) value;

                        // Example: entries A (enabled) and B (disabled) give "A ✓, B ✗"; a null or
                        // empty list gives "-".
                        categoryPreference.setSummaryProvider(preference -> {
                            if ((list != null) && (!list.isEmpty())) {
                                StringBuilder builder = new StringBuilder(16);
                                boolean isFirstItem = true;

                                for (ItemEntity item : list) {
                                    if (isFirstItem) {
                                        isFirstItem = false;
                                    } else {
                                        builder.append(", ");
                                    }

                                    builder.append(item.address);

                                    if (item.enabled) {
                                        builder.append(" \u2713");
                                    } else {
                                        builder.append(" \u2717");
                                    }
                                }

                                return builder.toString();
                            } else {
                                return "-";
                            }
                        });
                    });
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();

        if (context != null) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // Registers this fragment on the default preferences; when the context is null, prefs
            // stay null and the handler block below is skipped.
            setPrefs(prefs);
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        } else {
            setPrefs(null);
        }

        // A "rootKey" argument takes priority over the rootKey parameter when choosing which
        // screen of settings_main to show.
        if (getArguments() != null) {
            setPreferencesFromResource(R.xml.settings_main, getArguments().getString("rootKey"));
        } else {
            setPreferencesFromResource(R.xml.settings_main, rootKey);
        }

        PreferenceGroup parent = getPreferenceScreen();

        if (parent != null) {
            int count = parent.getPreferenceCount();
            Preference preference;
            String key;

            // Only the direct children of the root screen get their summary refreshed here; nested
            // entries are not visited.
            for (int index = 0; index < count; index++) {
                preference = getPreferenceScreen().getPreference(index);
                key = preference.getKey();
                updateSummary(preference, key);
            }
        }

        // Handle general option configurations
        Preference preference = findPreference("ssid");
        if (preference != null) {
            // Rejecting the value in this listener keeps the stored SSID unchanged.
            preference.setOnPreferenceChangeListener((pref, o) -> validateSequenceNumber(pref, o));
        }
        configureShortCodePreference("callsign");
        configureSmallIntPreference("ssid");
        configureIntegerPreference("log_retention", 2, 0L, 0L);
        configurePasswordPreference("winlink_password");

        // Handle message template configuration
        if (getPrefs() != null) {
            // The sub-screen handlers below are attached only when preferences exist, so a null
            // context leaves these entries inert.
            preference = findPreference("message_template_screen");

            if (preference != null) {
                preference.setSummaryProvider(pref -> getMessageTemplateSummary(pref));
                preference.setOnPreferenceClickListener(pref -> openMessageTemplate(pref));
            }

            // Handle save folder configuration
            preference = findPreference("save_folder");

            if (preference != null) {
                preference.setSummaryProvider(pref -> getSaveFolderSummary(pref));
                preference.setOnPreferenceClickListener(pref -> openSaveFolder(pref));
            }

            // Handle the tactical addresses screen
            preference = findPreference("preference_tacticals");

            // Only a click handler is set here; this entry's summary provider is installed in
            // onViewCreated.
            if (preference != null) {
                preference.setOnPreferenceClickListener(pref -> openTacticals(pref));
            }

            // Handle the Winlink account address screen
            preference = findPreference("preference_winlink_account");

            if (preference != null) {
                preference.setOnPreferenceClickListener(pref -> openWinlinkAccount(pref));
            }

            // Handle the application-level appearance settings screen
            preference = findPreference("preference_app_appearance");
            if (preference != null) {
                preference.setSummaryProvider(pref -> getAppAppearanceSummary(pref));
                preference.setOnPreferenceClickListener(pref -> openAppAppearance(pref));
            }

            // Handle the Android app-info settings shortcut
            preference = findPreference("preference_app_settings");
            if (preference != null) {
                preference.setOnPreferenceClickListener(pref -> openAppSettings(pref));
            }
        }

        // Posted to the main looper so the tint runs after onCreatePreferences has returned, and
        // only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            new Handler(Looper.getMainLooper()).post(this::applyPrimaryTextColor);
        }

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The dialog is shown through the activity's fragment manager, and setTargetFragment lets
        // it reach this fragment.
        androidx.fragment.app.FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        TemplatePreferenceDialog f = null;

        // Template preferences get the custom dialog keyed by their preference key; every other
        // type goes to the base class, and f stays null.
        if (preference instanceof PreferenceTemplate) {
            final String key = preference.getKey();

            f = TemplatePreferenceDialog.newInstance(key);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(fm, null);
        }
    }

}
