package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.ModemRegistry;
import com.prisavia.woad.R;

import protocol.SessionProtocol;

/**
 * Session settings, including the auto-connect options.
 */
public class AutoconnectSettingsFragment extends SettingsPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set the XML content for this setting screen
        initPreferences(savedInstanceState, rootKey, R.xml.session_preferences);
        // Configure the auto-connect interval as an integer between 1 and 9999
        configureIntegerPreference("session_autoconnect_interval", 4, 1L, 9999L);
        // Get the shared preference manager for this fragment
        SharedPreferences sharedPreferences = getPrefs();
        // Get the selected session protocol
        String sessionProtocol = sharedPreferences.getString("session_protocol", "");
        // The name of the protocol is the key to the actual mode
        updateAutoconnectEnabled(sessionProtocol);
    }
    
    private void updateAutoconnectEnabled(String key) {
        // See whether auto-connection is allowed
        Preference autoconnect = findPreference("session_autoconnect_enabled");
        Preference autoconnectInterval = findPreference("session_autoconnect_interval");
        // The name of the protocol is the key to the actual mode
        SessionProtocol sessionProtocol = ModemRegistry.findHandler(key);
        // An unknown protocol has no handler, and in that case auto-connect stays enabled.
        boolean switchOn = sessionProtocol != null ? sessionProtocol.isAutoStart() : true;
        if (autoconnect != null) {
            // Enable the setting appropriately
            autoconnect.setEnabled(switchOn);
        }
        if (autoconnectInterval != null) {
            // Enable the setting appropriately
            autoconnectInterval.setEnabled(switchOn);
        }
    }
    
    /**
     * Handle a preference update, validating the auto-connect interval.
     * 
     * @param pref the target preference 
     * @param key the identifier for the preference
     */
    @Override
    protected void updateSummary(Preference pref,String key) {
        if (pref != null) {
            // The base summary update runs before the clamp, and only this key is validated.
            super.updateSummary(pref, key);
            if (key != null && key.equals("session_autoconnect_interval")) {
                // The interval must not be a value less than 10, so validate
                SharedPreferences sp = pref.getSharedPreferences();
                if (sp != null) {
                    // A missing value defaults to 10 and so passes the check below.
                    String number = sp.getString("session_autoconnect_interval", Integer.toString(10));
                    try {
                        int i = Integer.parseInt(number);
                        // Values below 10 are raised to 10. For example, a stored "5" is rewritten
                        // as "10".
                        if (i < 10) {
                            sp.edit().putString("session_autoconnect_interval", 
                                Integer.toString(10)).apply();
                        }
                    }
                    catch (NumberFormatException nfe) {
                        // Text that does not parse as an integer is also replaced with "10".
                        sp.edit().putString("session_autoconnect_interval", 
                            Integer.toString(10)).apply();
                    }
                    pref.setEnabled(false);
                    pref.setEnabled(true);
                }
            }
        }
    }    
    /**
    * Called once the view of this fragment has been created.
    *
    * @param view the created view
    *  */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    
    
}
