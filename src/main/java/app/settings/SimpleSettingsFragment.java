/*
 * Preference screen inflated from preferences_simple with no extra wiring; its summary and change
 * overrides only defer to the base class, so all behaviour comes from SettingsPreferenceFragment.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class SimpleSettingsFragment extends SettingsPreferenceFragment
{
    @Override
    protected void updateSummary( Preference preference, String key )
    {
        super.updateSummary( preference, key );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_simple );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        super.onSharedPreferenceChanged( pref, key );
    }
}
