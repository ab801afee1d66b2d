/*
 * Turns stored GPS preferences into a location priority code, an update interval in milliseconds
 * and a summary text, all through static helpers. The fragment itself disables the interval group
 * while the no-power priority is chosen. getUpdateIntervalMillis depends on getPriorityCode:
 * priority 105 makes the interval Long.MAX_VALUE. In the interval calculation, unit strings are
 * compared with string resources, while buildIntervalSummary switches on fixed unit codes.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

import java.util.concurrent.TimeUnit;

public class GpsSettingsFragment extends SettingsPreferenceFragment
{
    /**
     * Falls back to one minute (60000 ms) when the context is null, the value cannot be parsed, or
     * the unit matches none of the three unit resources. Example: value "2.5" with the seconds
     * unit gives round(2.5 × 1000) = 2500 ms.
     */
    public static long getUpdateIntervalMillis( Context context )
    {
        long updateIntervalMillis = TimeUnit.MILLISECONDS.convert( 1, TimeUnit.MINUTES );

        if ( context != null )
        {
            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences( context );
            String decodedUnit = preferenceSettings.getString( "gps_update_interval_units", context.getString( R.string.gps_update_interval_units_minutes ));

            if ( getPriorityCode( context ) == 105 )
            {
                // Long.MAX_VALUE passes the one-second floor below unchanged.
                updateIntervalMillis = Long.MAX_VALUE;
            }
            else
            {
                // A malformed value keeps the one-minute default.
                try
                {
                    // Parsed as a float, so fractional counts work: "1.5" hours gives 5400000 ms.
                    float unitCount = Float.parseFloat( preferenceSettings.getString( "gps_update_interval_value", "1.0" ));

                    if ( decodedUnit.equals( context.getString( R.string.gps_update_interval_units_seconds )))
                    {
                        updateIntervalMillis = Math.round( unitCount * TimeUnit.MILLISECONDS.convert( 1, TimeUnit.SECONDS ));
                    }
                    else if ( decodedUnit.equals( context.getString( R.string.gps_update_interval_units_minutes )))
                    {
                        updateIntervalMillis = Math.round( unitCount * TimeUnit.MILLISECONDS.convert( 1, TimeUnit.MINUTES ));
                    }
                    else if ( decodedUnit.equals( context.getString( R.string.gps_update_interval_units_hours )))
                    {
                        updateIntervalMillis = Math.round( unitCount * TimeUnit.MILLISECONDS.convert( 1, TimeUnit.HOURS ));
                    }
                }
                catch ( NumberFormatException microError )
                {
                }
            }
        }

        // never allow the update more frequently than once a second
        if ( updateIntervalMillis < TimeUnit.MILLISECONDS.convert( 1, TimeUnit.SECONDS ))
        {
            // Zero, negative and sub-second results all end here; for example "0.5" seconds gives
            // 500 ms and "-1" minutes gives -60000 ms, and both become 1000.
            updateIntervalMillis = TimeUnit.MILLISECONDS.convert( 1, TimeUnit.SECONDS );
        }

        return updateIntervalMillis;
    }

    // Location request priority: 100 high accuracy, 102 balanced, 104 low power, 105 no power
    public static int getPriorityCode( Context context )
    {
        // Any stored string that matches none of the high-accuracy, low-power or no-power
        // resources keeps 102, as do a null context and missing preferences.
        int priorityCode = 102;

        if ( context != null )
        {
            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences( context );

            if ( preferenceSettings != null )
            {
                String priority = preferenceSettings.getString( "gps_priority", context.getString( R.string.gps_priority_default ));

                if ( priority.equals( context.getString( R.string.gps_priority_high_accuracy )))
                {
                    priorityCode = 100;
                }
                else if ( priority.equals( context.getString( R.string.gps_priority_low_power )))
                {
                    priorityCode = 104;
                }
                else if ( priority.equals( context.getString( R.string.gps_priority_no_power )))
                {
                    priorityCode = 105;
                }
            }
        }

        return priorityCode;
    }

    /**
     * The priority line is added only when the stored priority is found in gps_priority_values,
     * and its label is taken from gps_priority_entries at the same index, so the two arrays are
     * read as parallel. The "Interval: " line always follows.
     */
    public static String buildIntervalSummary( SharedPreferences preferenceSettings, Context context )
    {
        StringBuilder result = new StringBuilder( 2 );
        // Kept when parsing fails; because the count is parsed as an integer here, a fractional
        // value such as "1.5" also gives 30.
        int intervalSelection = 30;

        String priority = preferenceSettings.getString( "gps_priority", context.getString( R.string.gps_priority_default ));
        String[] codes = context.getResources().getStringArray( R.array.gps_priority_values );

        int i;

        for ( i = 0; i < codes.length; i++ )
        {
            if ( codes[i].equals( priority ))
            {
                result.append( context.getString( R.string.generic_priority ));
                result.append( ": " );
                result.append( context.getResources().getStringArray( R.array.gps_priority_entries )[i] );
                result.append( "\n" );
                break;
            }
        }

        result.append( context.getString( R.string.generic_interval )).append( ": " );

        try
        {
            intervalSelection = Integer.parseInt( preferenceSettings.getString( "gps_update_interval_value", context.getString( R.string.gps_update_interval_default )));
        }
        catch ( NumberFormatException microError )
        {
        }

        String unitCode = preferenceSettings.getString( "gps_update_interval_units", context.getString( R.string.gps_update_interval_units_minutes ));
        int pluralId;

        // Any unit code other than hours or minutes uses the seconds plural.
        switch ( unitCode )
        {
            case "GPS_UPDATE_INTERVAL_HOURS":
                pluralId = R.plurals.gps_update_interval_hours;
                break;
            case "GPS_UPDATE_INTERVAL_MINUTES":
                pluralId = R.plurals.gps_update_interval_minutes;
                break;
            case "GPS_UPDATE_INTERVAL_SECONDS":
            default:
                pluralId = R.plurals.gps_update_interval_seconds;
                break;
        }

        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        result.append( context.getResources().getQuantityString( pluralId, intervalSelection, intervalSelection ));

        return result.toString();
    }

    @Override
    protected void updateSummary( Preference preference, String key )
    {
        super.updateSummary( preference, key );

        // Only a change to the gps_priority list toggles the interval group. Choosing no-power
        // disables the group, since getUpdateIntervalMillis then ignores the interval.
        if ( preference != null && preference instanceof ListPreference && key.equals( "gps_priority" ))
        {
            boolean enableInterval = !(( ListPreference ) preference ).getValue().equals( this.getString( R.string.gps_priority_no_power ));
            Preference updateInterval = this.findPreference( "position_interval_group" );

            if ( updateInterval != null )
            {
                updateInterval.setEnabled( enableInterval );
            }
        }
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_gps );
        // Applies the base class's integer set-up to the interval value field.
        configureIntegerPreference( "gps_update_interval_value", 4, 0, 9999 );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        // Handled here without the base class's listener: updateSummary runs first, then an
        // edit-text field shows its raw stored string as its summary, with "" when the key is
        // absent.
        Preference preference = findPreference( key );
        updateSummary( preference, key );

        if ( preference instanceof EditTextPreference )
        {
            ((EditTextPreference ) preference).setSummary( pref.getString( key, "" ));
        }
    }
}
