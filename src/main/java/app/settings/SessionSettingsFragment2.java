/*
 * Edits the session protocol through a type list filled from ModemRegistry, a direction choice,
 * and two sub-screens for autoconnect and protocol settings. The key stored under session_protocol
 * is the type plus, when the protocol supports direction, an _INCOMING or _OUTGOING suffix;
 * updateSummary rebuilds it whenever the type or the direction changes. storeProtocolType runs the
 * other way before inflation: it writes the type and default direction from the handler found for
 * the current session_protocol. The two sub-screen summaries are computed by providers that read
 * preferences each time they run.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.ModemRegistry;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import protocol.SessionProtocol;

public class SessionSettingsFragment2 extends SettingsPreferenceFragment
{
    /**
     * The app-start flag is always read. Retry is on only when session_autoconnect_enabled is
     * true, and then the interval comes from session_autoconnect_interval, with empty or
     * unparseable text read as 60. With retry off the interval passed is -1; for example, enabled
     * with "" gives retry true and 60.
     */
    private CharSequence buildAutoconnectSummary( Preference preference )
    {
        boolean autoStart = this.getPrefs().getBoolean( "session_autoconnect_app_start", false );
        boolean autoRetry = false;
        int autoRetryInterval = -1;

        if ( this.getPrefs().getBoolean( "session_autoconnect_enabled", false ))
        {
            autoRetry = true;

            String intervalString = this.getPrefs().getString( "session_autoconnect_interval", Integer.toString( 60 ));

            if ( intervalString.isEmpty())
            {
                intervalString = Integer.toString( 60 );
            }

            try
            {
                autoRetryInterval = Integer.parseInt( intervalString );
            }
            catch ( NumberFormatException microError )
            {
                autoRetryInterval = 60;
            }
        }

        return SessionConfig.formatCountText( MainActivity.getInstance().getResources(), autoStart, autoRetry, autoRetryInterval );
    }

    /**
     * Returns whatever showFragment reports for the autoconnect screen.
     */
    private boolean handleAutoconnectClick( Preference preference )
    {
        return showFragment( new AutoconnectSettingsFragment() );
    }

    /**
     * Gives an empty summary when no handler matches the stored session_protocol.
     */
    private CharSequence buildProtocolSummary( Preference preference )
    {
        SessionProtocol protocol = ModemRegistry.findHandler( this.getPrefs().getString( "session_protocol", "" ));

        if ( protocol != null )
        {
            return protocol.getSummary( this.getPrefs(), getContext() );
        }

        return "";
    }

    /**
     * Opens the matching handler's own settings fragment, if there is one, and returns false in
     * every case.
     */
    private boolean handleProtocolSettingsClick( Preference preference )
    {
        SessionProtocol protocol = ModemRegistry.findHandler( this.getPrefs().getString( "session_protocol", "" ));

        if ( protocol != null )
        {
            showFragment( protocol.createSettingsFragment() );
        }

        return false;
    }

    /**
     * Uses the fixed default type string and the outgoing direction when no handler matches. The
     * direction becomes listener when the handler reports it is not outgoing.
     */
    private void storeProtocolType()
    {
        Context context = this.getContext();

        if ( context != null )
        {
            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences( context );
            String type = "TELNET_WINLINK";

            SessionProtocol protocol = ModemRegistry.findHandler( preferenceSettings.getString( "session_protocol", "" ));
            String defaultDirection = context.getString( R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING );

            if ( protocol != null )
            {
                type = protocol.getProtocolName();

                if ( !protocol.isOutgoing())
                {
                    defaultDirection = context.getString( R.string.SESSION_PROTOCOL_DIRECTION_LISTENER );
                }
            }

            // Written with commit, before onCreatePreferences calls initPreferences.
            preferenceSettings.edit().putString( "session_protocol_type", type ).putString( "session_protocol_direction", defaultDirection ).commit();
        }
    }

    /**
     * Fills the list only when names and ids have the same size, because entries and values are
     * paired by index; otherwise the list keeps what the XML gave it. The summary becomes the
     * label for the current value.
     */
    private void populateProtocolTypes()
    {
        Preference protocolType = this.findPreference( "session_protocol_type" );

        if ( protocolType instanceof ListPreference )
        {
            ModemRegistry.ModeNames list = ModemRegistry.collectModes( getContext(), false );

            if ( list.names.size() == list.ids.size() )
            {
                ListPreference listPreference = ( ListPreference ) protocolType;
                CharSequence[] entries = ( CharSequence[] ) list.names.toArray( new CharSequence[0] );
                CharSequence[] values = ( CharSequence[] ) list.ids.toArray( new CharSequence[0] );

                listPreference.setEntries( entries );
                listPreference.setEntryValues( values );
                listPreference.setSummary( listPreference.getEntry());
            }
        }
    }

    /**
     * Direction is enabled when no handler is found or the handler supports direction.
     */
    private void updateDirectionVisibility( SessionProtocol protocol )
    {
        Preference protocolDirection = findPreference( "session_protocol_direction" );

        if ( protocolDirection != null )
        {
            protocolDirection.setEnabled( protocol == null || protocol.supportsDirection() );
        }
    }

    // Combines the protocol type with the selected direction and stores the result
    private String saveSessionProtocol( SessionProtocol protocol )
    {
        // Example: type "X" with the direction equal to the listener string becomes "X_INCOMING",
        // any other or missing direction becomes "X_OUTGOING", and a handler without direction
        // support stores "X" unchanged.
        String protocolName = this.getPrefs().getString( "session_protocol_type", "" );

        if ( protocol == null || protocol.supportsDirection() )
        {
            Context context = this.getContext();
            String selection;
            String incoming;

            if ( context != null )
            {
                selection = this.getPrefs().getString( "session_protocol_direction", context.getString( R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING ));
                incoming = context.getString( R.string.SESSION_PROTOCOL_DIRECTION_LISTENER );
            }
            else
            {
                // Without a context the resources cannot be read, so literal direction codes are
                // used for the default and for the comparison.
                selection = this.getPrefs().getString( "session_protocol_direction", "SESSION_PROTOCOL_DIRECTION_OUTGOING" );
                incoming = "SESSION_PROTOCOL_DIRECTION_LISTENER";
            }

            if ( selection != null && selection.equals( incoming ))
            {
                protocolName = protocolName + "_INCOMING";
            }
            else
            {
                protocolName = protocolName + "_OUTGOING";
            }
        }

        // updateSummary has no case for session_protocol, so this write does not lead back into
        // the save.
        this.getPrefs().edit().putString( "session_protocol", protocolName ).commit();

        return protocolName;
    }

    /**
     * Redraws the protocol settings entry so its summary provider reads the newly stored protocol.
     */
    private void showProtocolSettings( String protocolKey )
    {
        refreshPreference( findPreference( "protocol_settings_screen" ) );
    }

    @Override
    protected void updateSummary( Preference preference, String key )
    {
        if ( preference != null )
        {
            super.updateSummary( preference, key );

            if ( key != null )
            {
                // Here the handler is looked up by session_protocol_type, whereas the summary and
                // click handlers look it up by session_protocol.
                SessionProtocol protocol = ModemRegistry.findHandler( this.getPrefs().getString( "session_protocol_type", "" ));

                switch ( key )
                {
                    case "session_protocol_type":
                        // Direction availability is updated for the new type before the key is
                        // rebuilt with that type's handler.
                        updateDirectionVisibility( protocol );
                        showProtocolSettings( saveSessionProtocol( protocol ));
                        break;
                    case "session_protocol_direction":
                        showProtocolSettings( saveSessionProtocol( protocol ));
                        break;
                }
            }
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
        // Runs before initPreferences, so the type and direction values are already stored when
        // the screen is built.
        storeProtocolType();
        initPreferences( bundle, preferencesPath, R.xml.preferences_session_multiprotocol );

        if ( getPrefs() != null )
        {
            Preference pref = this.findPreference( "session_autoconnect_screen" );

            if ( pref != null )
            {
                pref.setSummaryProvider(( Preference preference ) -> buildAutoconnectSummary( preference ));
                pref.setOnPreferenceClickListener(( Preference preference ) -> handleAutoconnectClick( preference ));
            }

            pref = this.findPreference( "protocol_settings_screen" );

            if ( pref != null )
            {
                pref.setSummaryProvider(( Preference preference ) -> buildProtocolSummary( preference ));
                pref.setOnPreferenceClickListener(( Preference preference ) -> handleProtocolSettingsClick( preference ));
            }
        }

        Preference direction = findPreference( "session_protocol_direction" );

        if ( direction != null )
        {
            // Marked persistent so the chosen direction is kept in shared preferences, where
            // saveSessionProtocol reads it.
            direction.setPersistent( true );
        }

        // Runs after inflation, when the type list exists; the last line then redraws the protocol
        // settings summary for the stored protocol.
        populateProtocolTypes();
        showProtocolSettings( this.getPrefs().getString( "session_protocol", "" ));
    }
}
