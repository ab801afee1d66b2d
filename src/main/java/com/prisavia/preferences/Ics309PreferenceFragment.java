/*
 * Sets up the ICS 309 settings screen, which has three parts: a multi-select list of system
 * folders and user tags, a link to the time-range sub-screen, and an export action that starts
 * Ics309Writer. onCreatePreferences rebuilds the folder list from FOLDER_IDS and the tag
 * repository's current entries. System folders are stored as their decimal id, and tags as "TAG_"
 * plus the tag value. Summaries come from lambdas that recompute from SharedPreferences each time
 * the preference is displayed, so the folder names and the time-range text follow the stored
 * values.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;


import com.prisavia.common.DateFormatUtils;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.Message;
import com.prisavia.woad.Ics309Writer;
import com.prisavia.woad.LabeledValue;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.HashSet;
import java.util.Set;

/**
 * Setup preferences related to generating an ICS 309 item.
 */
public class Ics309PreferenceFragment extends SettingsPreferenceFragment {

    /**
     * Values for system (vs. user Tags) folders that can be included in the log.
     */
    private final static long[] FOLDER_IDS = new long[] {
            3L,
            0L,
            1L,
            256L,
            2L,
            4L,
            524288L
    };

    /**
     * Build a folder selection list (based on translated strings) and the folder
     * value options (based on indices) to associate with the selectable list items.
     */
    private void populateFolderOptions() {
        // Only a MultiSelectListPreference is filled; any other preference type under this key is
        // left alone.
        Preference restriction = findPreference("ics_309_folders");
        if (restriction instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) restriction;
            ArrayList<String> index = new ArrayList<>(8);
            ArrayList<String> values = new ArrayList<>(8);

            Context context = getContext();
            if (context != null) {
                // getValue() reads the repository's current snapshot, which can be null; then only
                // system folders are offered.
                List<LabeledValue> tags = (List<LabeledValue>) MainActivity.getInstance().getTagRepository().getEntries().getValue();

                // System folders come first in FOLDER_IDS order, followed by tags in repository
                // order. index holds the visible labels and values the stored strings, at matching
                // positions.
                for (long folder_id : FOLDER_IDS) {
                    addFolderOption(context, index, values, folder_id);
                }
                if (tags != null) {
                    for (LabeledValue tag : tags) {
                        addTagOption(index, values, tag);
                    }
                }

                // The stored selection is pruned to values that are still offered. If none of them
                // is offered, the stored set is left unchanged.
                restoreSelectedFolders(multiSelectListPreference, values);
            }
            // If the context was null these arrays are empty, so the list shows no choices.
            multiSelectListPreference.setEntries(index.toArray(new CharSequence[0]));
            multiSelectListPreference.setEntryValues(values.toArray(new CharSequence[0]));
        }
    }

    private static void addFolderOption(
            @NonNull Context context,
            @NonNull ArrayList<String> index,
            @NonNull ArrayList<String> values,
            long folderId) {
        // Ids for which getModeLabel returns null are left out of the list.
        String folderName = Message.getModeLabel(context, folderId);
        if (folderName != null) {
            addOption(index, values, folderName, Long.toString(folderId));
        }
    }

    private static void addTagOption(
            @NonNull ArrayList<String> index,
            @NonNull ArrayList<String> values,
            @NonNull LabeledValue tag) {
        // Locale.ROOT keeps the "TAG_" value format independent of the device locale, so it
        // matches the string built in buildFolderSummary.
        addOption(index, values, tag.getLabel(), String.format(Locale.ROOT, "TAG_%s", tag.getValue()));
    }

    private static void addOption(
            @NonNull ArrayList<String> index,
            @NonNull ArrayList<String> values,
            @NonNull String label,
            @NonNull String value) {
        index.add(label);
        values.add(value);
    }

    /**
     * Example: stored {"3", "TAG_7"} with tag 7 no longer offered becomes {"3"}; stored {"TAG_7"}
     * alone is not cleared, because restored stays false.
     */
    private static void restoreSelectedFolders(@NonNull MultiSelectListPreference preference, @NonNull ArrayList<String> values) {
        Set<String> selected = preference.getValues();
        Set<String> newSet = new HashSet<>();
        boolean restored = false;
        for (String currentString : selected) {
            if (values.contains(currentString)) {
                newSet.add(currentString);
                restored = true;
            }
        }
        if (restored) {
            preference.setValues(newSet);
        }
    }

    /**
     * The date key holds a base time in milliseconds and the time key an offset in milliseconds
     * added to it. A date of 0 means unset and gives "-". Example: a base at midnight plus
     * 34,200,000 ms formats as 09:30 that day.
     */
    private String formatTimeRangeDate(String dateKey, String timeKey) {
        Long baseLong = getPrefs().getLong(dateKey, 0L);
        if (baseLong != 0L) {
            Calendar calendar = Calendar.getInstance();

            Long offsetLong = getPrefs().getLong(timeKey, 0L);
            calendar.setTimeInMillis(baseLong);
            calendar.add(Calendar.MILLISECOND, offsetLong.intValue());
            return DateFormatUtils.formatDate(calendar.getTime(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS);
        } else {
            return "-";
        }
    }

    /**
     * Responsible for taking individual preference nuggets of a time range, and formatting them
     * nicely for the preference summary display.
     */
    private String buildTimeRangeSummary(SharedPreferences prefs, Context context) {
        // Checkbox combinations map to summary strings in this priority: from with to, from with
        // for, from alone, for with to, to alone, for alone, none. When all three are checked the
        // from-to wording wins and the interval is not shown.
        if (prefs.getBoolean("ics_309_restrict_time_from_check", false)) {
            if (prefs.getBoolean("ics_309_restrict_time_to_check", false)) {
                return context.getString(R.string.ics309_options_time_range_from_to_screen_value,
                        formatTimeRangeDate("ics_309_time_range_date_start", "ics_309_time_range_time_start"),
                        formatTimeRangeDate("ics_309_time_range_date_end", "ics_309_time_range_time_end"));
            } else if (prefs.getBoolean("ics_309_restrict_time_for_check", false)) {
                return context.getString(R.string.ics309_options_time_range_from_for_screen_value,
                        formatTimeRangeDate("ics_309_time_range_date_start", "ics_309_time_range_time_start"),
                        PreferenceInterval.formatInterval(context, prefs.getLong("ics_309_time_range_interval", 0L)));
            } else {
                return context.getString(R.string.ics309_options_time_range_from_screen_value,
                        formatTimeRangeDate("ics_309_time_range_date_start", "ics_309_time_range_time_start"));
            }
        } else if (prefs.getBoolean("ics_309_restrict_time_to_check", false)) {
            if (prefs.getBoolean("ics_309_restrict_time_for_check", false)) {
                return context.getString(R.string.ics309_options_time_range_for_to_screen_value,
                        PreferenceInterval.formatInterval(context, prefs.getLong("ics_309_time_range_interval", 0L)),
                        formatTimeRangeDate("ics_309_time_range_date_end", "ics_309_time_range_time_end"));
            } else {
                return context.getString(R.string.ics309_options_time_range_to_screen_value,
                        formatTimeRangeDate("ics_309_time_range_date_end", "ics_309_time_range_time_end"));            }
        } else if (prefs.getBoolean("ics_309_restrict_time_for_check", false)) {
            return context.getString(R.string.ics309_options_time_range_for_screen_value,
                    PreferenceInterval.formatInterval(context, prefs.getLong("ics_309_time_range_interval", 0L)));
        } else {
            return context.getString(R.string.ics309_options_time_range_none_screen_value);
        }
    }

    /**
     * The preference argument is unused; the wrapper only adapts buildFolderSummary to the
     * summary-provider signature.
     */
    private CharSequence buildFolderSummaryForPreference(Context context, MultiSelectListPreference ignoredPreference) {
        return buildFolderSummary(context);
    }

    private CharSequence buildTimeRangeSummaryForPreference(Context context, Preference ignoredPreference) {
        return buildTimeRangeSummary(getPrefs(), context);
    }

    /**
     * Returns true so the click counts as handled once the sub-screen is shown.
     */
    private boolean openTimeRangeScreen(Preference ignoredPreference) {
        showFragment(new Ics309TimeRangeFragment());

        return true;
    }

    private String buildFolderSummary(Context context) {
        List<LabeledValue> tags = (List<LabeledValue>) MainActivity.getInstance().getTagRepository().getEntries().getValue();
        ArrayList<String> folderNames = new ArrayList<>(6);
        // A working copy of the stored ids; matched system ids are removed from it as they are
        // found.
        List<String> selectedFolders = new ArrayList<>(getPrefs().getStringSet("ics_309_folders", null));
        String result;

        // Names follow FOLDER_IDS order and then tag order, not the order of selection; stored ids
        // that are no longer offered contribute nothing.
        for (Long folder : FOLDER_IDS) {
            try {
                String debug = String.valueOf(folder);

                if (selectedFolders.contains(debug)) {
                    folderNames.add(Message.getModeLabel(context, folder));
                    selectedFolders.remove(debug);
                }
            } catch (NumberFormatException nfe) {
                continue;
            }
        }

        if (tags != null) {
            for (LabeledValue tag : tags) {
                try {
                    if (selectedFolders.contains(String.format(Locale.ROOT, "TAG_%s", tag.getValue()))) {
                        folderNames.add(tag.getLabel());
                    }
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }
        }

        // String.join needs API 26; older devices use the manual loop, which produces the same ",
        // "-separated text. An empty selection yields an empty summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = String.join(", ", folderNames);
        } else {
            StringBuilder builder = new StringBuilder(folderNames.size());
            for (String string : folderNames) {
                if (builder.length() > 0) {
                    builder.append(", ");
                    builder.append(string);
                } else {
                    builder.append(string);
                }
            }
            result = builder.toString();
        }

        return result;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The context is captured once and reused by the summary and click lambdas below.
        Context context = getContext();

        initPreferences(savedInstanceState, rootKey, R.xml.pref_ics_309);

        populateFolderOptions();

        // Summary providers and click handlers are only installed when the base class has
        // preferences available.
        if (getPrefs() != null) {
            Preference restriction = findPreference("ics_309_folders");
            if (restriction != null) {
                // The provider recomputes the folder names from the stored set each time the
                // summary is shown.
                restriction.setSummaryProvider((pref) -> buildFolderSummaryForPreference(context, (MultiSelectListPreference) pref));
            }

            restriction = findPreference("ics_309_date_range_screen");
            if (restriction != null) {
                restriction.setSummaryProvider((pref) -> buildTimeRangeSummaryForPreference(context, pref));
                // Clicking the date range entry opens Ics309TimeRangeFragment through the base
                // class's showFragment.
                restriction.setOnPreferenceClickListener((pref) -> openTimeRangeScreen(pref));
            }

            // The screen's action: writes the report of the chosen folders and time range.
            Preference export = findPreference("ics_309_export");
            if (export != null) {
                // Starts the export with the captured context and returns true to mark the click
                // as handled.
                export.setOnPreferenceClickListener((pref) -> {
                    new Ics309Writer().startExport(context);
                    return true;
                });
            }
        }
    }
}
