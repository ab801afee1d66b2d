/*
 * Generic preference screen that inflates whatever XML resource id it is given and keeps the id
 * across re-creation under the bundle key "xmlFile". A change refreshes the changed preference's
 * summary, and edit-text fields show their raw stored text.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

public class XmlPreferenceFragment extends SettingsPreferenceFragment
{
    /**
     * Resource id to inflate; null until the constructor or a saved bundle sets it.
     */
    private Integer xmlFile = null;

    public XmlPreferenceFragment()
    {
    }

    public XmlPreferenceFragment( Integer xmlFile )
    {
        this.xmlFile = xmlFile;
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle bundle )
    {
        bundle.putInt( "xmlFile", xmlFile );
    }

    @Override
    protected void updateSummary( Preference preference, String key )
    {
        // Keys that have no preference on this screen skip the base class's summary update.
        if ( preference != null )
        {
            super.updateSummary( preference, key );
        }
    }

    @Override
    public void onViewCreated( @NonNull View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        // An id from the saved bundle takes precedence over one passed to the constructor.
        if ( bundle != null )
        {
            xmlFile = bundle.getInt( "xmlFile" );
        }

        // With no id from either source, nothing is inflated.
        if ( xmlFile != null )
        {
            initPreferences( bundle, preferencesPath, xmlFile );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        // Handled here without the base class's listener: updateSummary runs first, then an
        // edit-text field shows its raw stored string.
        Preference preference = findPreference( key );
        updateSummary( preference, key );

        if ( preference instanceof EditTextPreference )
        {
            ((EditTextPreference ) preference).setSummary( pref.getString( key, "" ));
        }
    }
}
