/*
 * Settings screen for position reports that also keeps a derived grid square in step with the
 * stored coordinates. When the latitude or longitude preference changes, onSharedPreferenceChanged
 * refreshes summaries and calls saveGridSquare. saveGridSquare recomputes the square through
 * computeGridSquare and writes it under grid_square. Date, time, latitude and longitude
 * preferences open their own dialogs, shown through the parent fragment's child fragment manager
 * with this fragment as their target.
 */
package com.prisavia.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.woad.R;

public class PositionReportPreferences extends SettingsPreferenceFragment {

    /*
    Width of the GridSquare in characters
     */
    private static final int GRID_SQUARE_LENGTH_DEFAULT = 6;

    /*
    Compute the grid square from the stored position. Returns null when grid square updates are
    disabled or no preferences are available.
     */
    public static String computeGridSquare(SharedPreferences preferences) {
        String gridSquare = null;
        if ((preferences != null) && preferences.getBoolean("update_grid_square", false)) {
            int length = GRID_SQUARE_LENGTH_DEFAULT;
            String gridSquareLength = String.valueOf(GRID_SQUARE_LENGTH_DEFAULT);
            // Coordinates are stored as the raw bits of a double in a long preference, so a
            // missing key reads as 0L and becomes 0.0 degrees.
            double latitude = Double.longBitsToDouble(preferences.getLong("position_report_latitude", 0L));
            double longitude = Double.longBitsToDouble(preferences.getLong("position_report_longitude", 0L));
            try {
                // A length string that does not parse, such as an empty one, leaves length at 6.
                length = Integer.parseInt(preferences.getString("grid_square_length", gridSquareLength));
            } catch (NumberFormatException ignored) {
            }
            gridSquare = CoordinateUtils.toGridSquare(latitude, longitude, length);
        }
        return gridSquare;
    }

    private void saveGridSquare() {
        String gridSquare = computeGridSquare(getPrefs());

        // Nothing is written when computeGridSquare returns null, so a grid_square stored earlier
        // stays in place while updates are disabled.
        if (gridSquare != null) {
            getPrefs().edit()
                    .putString("grid_square", gridSquare)
                    .apply();
        }
    }

    @Override
    protected void updateSummary(Preference preference, String preferenceKey) {
        super.updateSummary(preference, preferenceKey);
        if (preference != null) {
            if (preference instanceof PreferenceDate) {
                PreferenceDate preferenceDate = (PreferenceDate) preference;
                preferenceDate.setSummary(preferenceDate.getSummary());
                Preference timePreference = findPreference(preferenceDate.getTimeKey());
                if (timePreference != null) {
                    // Switching the paired time preference off and back on leaves it enabled,
                    // whatever state it had before.
                    timePreference.setEnabled(false);
                    timePreference.setEnabled(true);
                }
            } else if (preference instanceof PreferenceTime) {
                PreferenceTime preferenceTime = (PreferenceTime) preference;
                preferenceTime.setSummary(preferenceTime.getSummary());
                // This mirrors the date branch above: the paired date preference ends up enabled
                // after the toggle.
                Preference datePreference = findPreference(preferenceTime.getDateKey());
                if (datePreference != null) {
                    datePreference.setEnabled(false);
                    datePreference.setEnabled(true);
                }
            }
            if (preferenceKey != null) {
                switch (preferenceKey) {
                    case "position_report_latitude":
                    case "position_report_longitude":
                        preference.setSummary(preference.getSummary());
                        break;
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both numeric settings are configured after initPreferences has loaded
        // R.xml.preference_position_report.
        initPreferences(savedInstanceState, rootKey, R.xml.preference_position_report);
        configureIntegerPreference("position_report_speed", 3, 0L, 999L);
        configureIntegerPreference("position_report_course", 3, 0L, 360L);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        Fragment fragment = getParentFragment();
        // When there is no parent fragment, no dialog is shown at all, not even the superclass one.
        if (fragment != null) {
            if (preference instanceof PreferenceLatitude) {
                dialogFragment = LatitudePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceLongitude) {
                dialogFragment = LongitudePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceDate) {
                dialogFragment = DatePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceTime) {
                dialogFragment = com.prisavia.preferences.TimePreferenceDialog.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
            if (dialogFragment != null) {
                // The dialog reaches back to this screen through its target fragment to find the
                // preference it edits, because it is shown from the parent's child fragment
                // manager rather than from this fragment's.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fragment.getChildFragmentManager(), null);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null for keys not on this screen; updateSummary and the
        // instanceof check both accept that.
        Preference changedPreference = findPreference(key);
        updateSummary(changedPreference, key);
        if (changedPreference instanceof EditTextPreference) {
            ((EditTextPreference) changedPreference).setSummary(prefs.getString(key, ""));
        }
        switch (key) {
            // Updating the latitude or longitude will cause an update to the GridSquare (if the
            // update-gridsquare is selected).
            case "position_report_longitude":
            case "position_report_latitude":
                // saveGridSquare writes grid_square, which calls back here with that key; it
                // matches no case, so the update does not repeat.
                saveGridSquare();
                break;
        }
    }
}
