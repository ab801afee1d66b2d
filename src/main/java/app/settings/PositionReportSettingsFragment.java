/*
 * Preference screen for position report values: cloud cover, visibility, barometer, air and sea
 * temperature, wind waves and primary swell. After the XML is inflated, each numeric field is set
 * up through configureIntegerPreference with its own arguments. A change refreshes the summary of
 * the changed preference.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class PositionReportSettingsFragment extends SettingsPreferenceFragment
{
    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_position );
        configureIntegerPreference( "position_report_cloud_cover", 3, 0, 100 );
        configureIntegerPreference( "position_report_visibility", 3, 0, 100 );
        configureIntegerPreference( "position_report_barometer_current", 4, 0, 2000 );
        configureIntegerPreference( "position_report_barometer_three_hour_trend", 4, 0, 2000 );
        // The two temperature fields are the only ones given a negative third argument.
        configureIntegerPreference( "position_report_temperature_air", 4, -100, 100 );
        configureIntegerPreference( "position_report_temperature_sea", 4, -100, 100 );
        configureIntegerPreference( "position_report_wind_waves_height", 4, 0, 100 );
        configureIntegerPreference( "position_report_wind_waves_period", 4, 0, 100 );
        configureIntegerPreference( "position_report_primary_swell_height", 4, 0, 1000 );
        configureIntegerPreference( "position_report_primary_swell_period", 4, 0, 1000 );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        // Handled without the base class's listener: updateSummary runs first, then an edit-text
        // field shows its raw stored string, or "" when none is stored.
        Preference preference = findPreference( key );
        updateSummary( preference, key );

        if ( preference instanceof EditTextPreference )
        {
            ((EditTextPreference ) preference).setSummary( pref.getString( key, "" ));
        }
    }
}
