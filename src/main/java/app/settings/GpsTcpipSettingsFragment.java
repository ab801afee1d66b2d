/*
 * Screen for the GPS TCP/IP source: it inflates its XML, then lets the base class configure the
 * address field as a name and the port field as a port. onViewCreated only defers to the base
 * class.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class GpsTcpipSettingsFragment extends SettingsPreferenceFragment
{
    @Override
    public void onViewCreated( @NonNull View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_gps_tcpip );
        configureNamePreference( "gps_tcpip_address" );
        configurePortPreference( "gps_tcpip_port" );
    }
}
