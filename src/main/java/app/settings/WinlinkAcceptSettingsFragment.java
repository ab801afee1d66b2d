/*
 * Edits one accept entry: an address plus a pair of accept and reject checkboxes. The entry
 * arrives through the constructor and, when the fragment is re-created, is rebuilt from the saved
 * bundle keys "address" and "allow". The checkbox titles come from
 * WhitelistFragment.buildStatusText, and the change listener keeps exactly one of the two boxes
 * checked.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.AcceptEntry;
import com.prisavia.woad.R;

public class WinlinkAcceptSettingsFragment extends SettingsPreferenceFragment
{
    private AcceptEntry acceptEntry = null;

    /**
     * The no-argument constructor lets the system re-create the fragment; the entry then comes
     * from the saved bundle.
     */
    public WinlinkAcceptSettingsFragment()
    {
    }

    public WinlinkAcceptSettingsFragment( AcceptEntry acceptEntry )
    {
        this.acceptEntry = acceptEntry;
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle bundle )
    {
        super.onSaveInstanceState( bundle );
        // These keys are the ones onCreatePreferences reads back.
        bundle.putString( "address", acceptEntry.getAddress() );
        bundle.putBoolean( "allow", acceptEntry.isAllowed() );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_winlink_accept );

        // With a saved bundle, the stored values replace those of any entry given to the
        // constructor; missing keys give an empty address and allowed set to true.
        if ( bundle != null )
        {
            if ( acceptEntry == null )
            {
                acceptEntry = new AcceptEntry();
            }

            acceptEntry.setAddress( bundle.getString( "address", "" ));
            acceptEntry.setAllowed( bundle.getBoolean( "allow", true ));
        }

        Preference acceptPreference = this.findPreference( "winlink_accept_accept" );
        Preference rejectPreference = this.findPreference( "winlink_accept_reject" );

        if ( acceptPreference != null )
        {
            acceptPreference.setTitle( WhitelistFragment.buildStatusText( getContext(), true ));
        }

        if ( rejectPreference != null )
        {
            rejectPreference.setTitle( WhitelistFragment.buildStatusText( getContext(), false ));
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        super.onSharedPreferenceChanged( pref, key );

        if ( key.equals( "accept_address" ))
        {
            // A change to the address reloads that field from preferences.
            loadPreferenceValue( key );
        }
        else if ( key.equals( "winlink_accept_accept" ) || key.equals( "winlink_accept_reject" ))
        {
            // accept and reject are mutually exclusive
            boolean selection = pref.getBoolean( key, true );
            // Selects the opposite box. For example, if accept turns true while reject is checked,
            // reject is unchecked; if that change comes back here for the reject key, the boxes
            // already differ, so nothing more happens.
            TwoStatePreference linkedPreference = key.equals( "winlink_accept_accept" ) ? ( CheckBoxPreference ) this.findPreference( "winlink_accept_reject" ) : ( CheckBoxPreference ) this.findPreference( "winlink_accept_accept" );

            if ( linkedPreference != null && linkedPreference.isChecked() == selection )
            {
                linkedPreference.setChecked( !selection );
            }
        }
    }
}
