/*
 * Builds the server settings screen: a template defaults entry that summarizes the slots and opens
 * IxvaTroFragment, a local network list filled with the device's IPv4 addresses, and two port
 * entries of which one is visible at a time. The encrypt-connection switch decides which port is
 * shown, both when the screen is created and on each later change of that key. onResume and each
 * preference change refresh summaries through the base class.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public class ServerSettingsFragment extends SettingsPreferenceFragment {
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

        private static List localIpAddresses() {
            List<String> l;

            l = new ArrayList<>(1);

            try {
                NetworkInterface ni;
                Enumeration<InetAddress> addresses;
                Enumeration<NetworkInterface> interfaces;
                // Every interface is scanned, loopback too when the platform reports it, and only
                // IPv4 addresses are kept, as dotted text such as 192.168.1.20.
                interfaces = NetworkInterface.getNetworkInterfaces();
                while(interfaces.hasMoreElements()) {
                    ni = interfaces.nextElement();
                    addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()){
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address) {
                            l.add(address.getHostAddress());
                        }
                    }
                }
            } catch (SocketException ex) {
                // Okay.
            }
            // A SocketException ends the scan and returns the addresses collected before it,
            // possibly an empty list.
            return(l);
        }

        private CharSequence templateDefaultsSummary(Context c, Preference p) {
            return(IxvaTroFragment.getTemplateSummary(getPrefs(), c));
        }

        private boolean onTemplateDefaultsClick(Preference p) {
            IxvaTroFragment f;

            f = new IxvaTroFragment();
            showFragment(f);

            return(true);
        }

        private void updatePortVisibility(SharedPreferences prefs) {
            boolean secure;

            // A null preferences object counts as unencrypted: the plain port is shown and the
            // secure port hidden; with encryption on it is the reverse.
            secure = prefs != null && prefs.getBoolean("template_server_encrypt_connection", false);
            setPreferenceVisible("template_server_port_number", ! secure);
            setPreferenceVisible("template_server_secure_port_number", secure);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Activity overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onResume() {
            super.onResume();
            PreferenceGroup g;
            Preference p;
            g = getPreferenceScreen();
            if (g != null) {
                int i, m;
                // Only direct children of the screen are visited; preferences nested inside
                // categories are not refreshed here.
                m = g.getPreferenceCount();
                for (i = 0; i < m; i++) {
                    p = getPreferenceScreen().getPreference(i);
                    updateSummary(p, p.getKey());
                }
            }
        }

        @Override
        protected void updateSummary(Preference pref, String key) {
            super.updateSummary(pref, key);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Preference preference;
            Context c;
            SharedPreferences prefs;

            c = getContext();

            // Load the preferences.
            initPreferences(savedInstanceState, rootKey, R.xml.preferences_server_settings);

            prefs = null;

            // Without a context neither the template defaults handlers nor the address list are
            // set up, and prefs stays null, so the plain port is the one shown.
            if (c != null) {

                prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(c);

                // Template defaults.
                preference = findPreference("template_server_template_defaults_screen");
                if (preference != null) {
                    // The lambdas capture c, so the summary is built with the context present when
                    // the screen was created.
                    preference.setSummaryProvider((pref) -> { return(templateDefaultsSummary(c, pref)); });
                    preference.setOnPreferenceClickListener((pref) -> { return(onTemplateDefaultsClick(pref)); });
                }

                // Local network: offer the device's IPv4 addresses.
                preference = findPreference("template_server_local_network");
                if (preference != null && preference instanceof ListPreference) {
                    ListPreference l;
                    List<String> ipaddresses;
                    CharSequence[] entries, values;
                    ipaddresses = localIpAddresses();
                    l = (ListPreference)preference;
                    // Each address serves as both label and stored value, so the preference stores
                    // the address text itself; with no addresses the list is empty.
                    entries = ipaddresses.toArray(new CharSequence[0]);
                    values = entries;
                    l.setEntries(entries);
                    l.setEntryValues(values);
                }
            }

            // Set up the port preferences, and then manage the port visibility.
            configurePortPreference("template_server_port_number");
            configurePortPreference("template_server_secure_port_number");

            // Both port entries are configured first, so each is ready when the encrypt switch
            // later reveals it.
            updatePortVisibility(prefs);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // SharedPreferenceChangeListener overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Preference pref;

            pref = findPreference(key);

            updateSummary(pref, key);
            // Every edit-text entry here shows its stored text as summary, or an empty summary
            // when the key has no value.
            if (pref instanceof EditTextPreference) {
                ((EditTextPreference)pref).setSummary(prefs.getString(key, ""));
            }

            // Only the encrypt switch changes which port entry is visible.
            if (key.equals("template_server_encrypt_connection")) {
                updatePortVisibility(prefs);
            }
        }
    }
