/*
 * Builds the session settings screen, where a protocol type list and a direction choice are
 * combined into one stored session_protocol value. Before the screen loads, storeProtocolType
 * writes the type and direction derived from the handler for the current value. After either is
 * changed, updateSummary joins them again through saveSessionProtocol and refreshes the protocol
 * settings entry, whose summary and click come from the handler found for session_protocol. The
 * autoconnect entry shows a summary built from three autoconnect keys and opens
 * AutoconnectSettingsFragment.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.ModemRegistry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import protocol.SessionProtocol;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public class SessionSettingsFragment extends SettingsPreferenceFragment {
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

        private CharSequence sessionAutoconnectSummary(Preference p) {
            SharedPreferences prefs = getPrefs();
            boolean connectAtStart = prefs.getBoolean("session_autoconnect_app_start", false),
                    periodic = getPrefs().getBoolean("session_autoconnect_enabled", false);
            int interval = -1;

            if (periodic) {
                String seconds = getPrefs().getString("session_autoconnect_interval",
                        Integer.toString(60));
                // An empty interval falls back to 60 seconds, as does text that fails to parse: ""
                // and "abc" both give 60, "120" gives 120. The interval stays -1 while periodic
                // connecting is off.
                if (seconds.isEmpty()) {
                    seconds = Integer.toString(60);
                }
                try {
                    interval = Integer.parseInt(seconds);
                } catch (NumberFormatException ex) {
                    interval = 60;
                }
            }

            return(SessionConfig.formatCountText(MainActivity.getInstance().getResources(),
                    connectAtStart, periodic, interval));
        }

        private boolean onAutoconnectClick(Preference p) {
            AutoconnectSettingsFragment f;

            f = new AutoconnectSettingsFragment();
            // The result of showFragment is returned as the click's handled flag.
            return(showFragment(f));
        }

        private CharSequence protocolSummary(Preference p) {
            SessionProtocol protocol = ModemRegistry.findAltHandler(
                    getPrefs().getString("session_protocol", ""));
            // With no handler for the stored value the summary is empty.
            if (protocol != null) {
                return(protocol.getSummary(getPrefs(), getContext()));
            }
            return("");
        }

        private boolean onProtocolClick(Preference p) {
            SessionProtocol protocol = ModemRegistry.findAltHandler(
                    getPrefs().getString("session_protocol", ""));

            if (protocol != null) {
                showFragment(protocol.createSettingsFragment());
            }
            // Returns false whether or not a handler was found, so the click is not reported as
            // handled.
            return(false);
        }

        /**
         * Derives session_protocol_type and session_protocol_direction from the stored
         * session_protocol. commit writes synchronously, so the values are in place when onCreatePreferences loads
         * the preferences right after.
         */
        private void storeProtocolType() {
            SessionProtocol protocol;
            SharedPreferences prefs;
            String direction;
            String type;
            Context c = getContext();

            if (c != null) {
                prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(c);
                protocol = ModemRegistry.findAltHandler(prefs.getString("session_protocol", ""));
                direction = c.getString(R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING);
                // Without a handler the type falls back to "TELNET" with the outgoing direction;
                // with one, the direction becomes listener only when the handler is not outgoing.
                if (protocol != null) {
                    type = protocol.getProtocolName();
                    if (! protocol.isOutgoing()) {
                        direction = c.getString(R.string.SESSION_PROTOCOL_DIRECTION_LISTENER);
                    }
                } else { // No protocol.
                    // Get one of the strings that can be stored.
                    type = "TELNET";
                }
                prefs.edit().putString("session_protocol_type", type).
                        putString("session_protocol_direction", direction).
                        commit();
            }
        }

        private void updateProtocolChoices() {
            Preference p;
            ListPreference l;
            ModemRegistry.ModeNames modes;
            modes = null;
            p = findPreference("session_protocol_type");
            if (p instanceof ListPreference) {
                l = (ListPreference) p;
                modes = ModemRegistry.collectModes(getContext(), true);
                // Labels and ids are paired by index, so the list is filled only when both have
                // the same size; otherwise its entries are left as they were.
                if (modes.names.size() == modes.ids.size()) {
                    CharSequence[] entries, values;
                    entries = (CharSequence[]) modes.names.toArray(new CharSequence[0]);
                    values = (CharSequence[]) modes.ids.toArray(new CharSequence[0]);
                    l.setEntries(entries);
                    l.setEntryValues(values);
                    // getEntry gives the label whose id matches the stored value, so the summary
                    // names the current choice.
                    l.setSummary(l.getEntry());
                }
            }
        }

        private void updateDirectionEnabled(SessionProtocol protocol) {
            Preference p;
            p = findPreference("session_protocol_direction");
            if (p != null) {
                // With no handler the direction stays selectable; otherwise the handler decides.
                p.setEnabled((protocol == null) ? true : protocol.supportsDirection());
            }
        }

        private String saveSessionProtocol(SessionProtocol protocol) {
            // The stored session_protocol is the type id plus a direction suffix when the handler
            // allows a direction or none is found: type "TELNET" with the listener direction
            // becomes "TELNET_INCOMING", any other direction "TELNET_OUTGOING"; a handler without
            // direction support gets the bare type.
            String p = getPrefs().getString("session_protocol_type", ""),
                    selectedDirection, listenerType;
            Context c;

            // Append the direction suffix when the direction can be selected.
            if (protocol == null || protocol.supportsDirection()) {
                c = getContext();
                if (c != null) {
                    selectedDirection = getPrefs().getString("session_protocol_direction",
                                c.getString(R.string.SESSION_PROTOCOL_DIRECTION_OUTGOING));
                    listenerType = c.getString(R.string.SESSION_PROTOCOL_DIRECTION_LISTENER);
                } else {
                    // Without a context the stored direction is compared against the literal
                    // resource names rather than the resource string values.
                    selectedDirection = getPrefs().getString("session_protocol_direction",
                            "SESSION_PROTOCOL_DIRECTION_OUTGOING");
                    listenerType = "SESSION_PROTOCOL_DIRECTION_LISTENER";
                }
                if (selectedDirection != null && selectedDirection.equals(listenerType)) {
                    p += "_INCOMING";
                } else {
                    p += "_OUTGOING";
                }
            }

            // commit writes synchronously, so session_protocol already holds the new value when
            // the protocol settings entry is refreshed right after.
            getPrefs().edit().putString("session_protocol", p).
                    commit();

            return(p);
        }

        private void refreshProtocolScreen(String protocolType) {
            Preference p;

            p = findPreference("protocol_settings_screen");
            // Hands the protocol settings entry to SettingsPreferenceFragment.refreshPreference;
            // its summary, from protocolSummary, depends on the session_protocol value written by
            // saveSessionProtocol.
            SettingsPreferenceFragment.refreshPreference(p);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Preference activity overrides.
        ///////////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected void updateSummary(Preference pref, String key) {
            if (pref != null) {

                super.updateSummary(pref, key);

                if (key != null) {
                    SessionProtocol protocol;
                    // The handler is looked up from session_protocol_type here, whereas the
                    // summary and click handlers look it up from the combined session_protocol.
                    protocol = ModemRegistry.findAltHandler(
                            getPrefs().getString("session_protocol_type", ""));

                    // Only the type and direction keys rebuild session_protocol; a type change
                    // also re-evaluates whether a direction can be picked before saving.
                    if (key.equals("session_protocol_direction")) {
                        refreshProtocolScreen(saveSessionProtocol(protocol));
                    } else if (key.equals("session_protocol_type")) {
                        updateDirectionEnabled(protocol);
                        refreshProtocolScreen(saveSessionProtocol(protocol));
                    }
                }
            }
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Store the protocol type and direction derived from the current protocol.
            storeProtocolType();

            // Load the preferences.
            initPreferences(savedInstanceState, rootKey, R.xml.preferences_session_settings);

            if (getPrefs() != null) {
                Preference preference = findPreference("session_autoconnect_screen");
                if (preference != null) {
                    preference.setSummaryProvider((pref) -> {
                        return (sessionAutoconnectSummary(pref));
                    });
                    preference.setOnPreferenceClickListener((pref) -> {
                        return (onAutoconnectClick(pref));
                    });
                }

                preference = findPreference("protocol_settings_screen");
                if (preference != null) {
                    preference.setSummaryProvider((pref) -> {
                        return (protocolSummary(pref));
                    });
                    preference.setOnPreferenceClickListener((pref) -> {
                        return (onProtocolClick(pref));
                    });
                }
            }

            Preference p;

            p = findPreference("session_protocol_direction");
            if (p != null) {
                // Persisting the direction keeps the choice in shared preferences, where
                // saveSessionProtocol reads it back.
                p.setPersistent(true);
            }

            // The type list can only be found once initPreferences has loaded the screen, so it is
            // filled here; the protocol entry is then refreshed for the stored value.
            updateProtocolChoices();
            refreshProtocolScreen(getPrefs().getString("session_protocol", ""));
        }
    }
