/*
 * Shared base for node-list settings screens. It starts background work that fills the node list
 * preference, either by reprocessing with a service-type filter or by fetching from a master node
 * read from preferences. It also turns a chosen node string into separate address and port
 * preferences. One static fair semaphore with a single permit covers both kinds of work across
 * every subclass instance.
 */
package settings.telnet;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;

import java.util.concurrent.Semaphore;

import aredn.AredNodesProcessor;
import aredn.AredNodesUpdater;
import com.prisavia.woad.R;

public abstract class AredNodesPreferenceBase extends SettingsPreferenceFragment {

    /**
     * Static, so a run started from one screen blocks runs started from any other subclass screen.
     */
    private static final Semaphore updateLock = new Semaphore(1, true);

    @Override
    protected void updateSummary(Preference preference, String defaultValue) {
        if (preference != null) {
            super.updateSummary(preference, defaultValue);
        }
    }

    void processAredNodes(String serviceTypeFilter) {
        // A second processing request is dropped silently while the permit is taken. The permit is
        // handed to the worker along with the list preference.
        if (updateLock.tryAcquire()) {
            final ListPreference nodes = (ListPreference) findPreference("winlink_telnet_aredn_nodes");
            if (nodes != null) {
                final AredNodesProcessor updater = new AredNodesProcessor(serviceTypeFilter, updateLock, nodes);
                final Thread updateThread = new Thread(updater);
                updateThread.setName("WoAD_AREDN_PROCESS_NODES");
                updateThread.start();
            } else {
                // Without the list preference no worker starts, so the permit is released here;
                // otherwise later requests would never acquire it.
                updateLock.release();
            }
        }
    }

    void updateAredNodes(SharedPreferences prefs, String serviceTypeFilter) {
        // Unlike processAredNodes, a refused update is reported to the user instead of being
        // dropped.
        if (updateLock.tryAcquire()) {
            final ListPreference nodes = (ListPreference) findPreference("winlink_telnet_aredn_nodes");
            if (nodes != null) {
                final String masterNode = prefs.getString("winlink_telnet_aredn_master_node",
                    getString(R.string.aredn_default_master_node)
                );
                final AredNodesUpdater updater =
                    new AredNodesUpdater(
                        masterNode,
                        serviceTypeFilter,
                        updateLock,
                        nodes);
                final Thread updateThread = new Thread(updater);
                updateThread.setName("WoAD_AREDN_UPDATE_NODES");
                updateThread.start();
            } else {
                updateLock.release();
            }
        } else {
            // an update is already running
            final Context context = MainActivity.getInstance();
            if (context != null) {
                final String message = context.getString(R.string.aredn_update_running);
                MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, message, null, true, false);
            }
        }

    }

    void splitAddressAndPort(SharedPreferences prefs, String nodeKey, String addressKey, String portKey) {
        final String node = prefs.getString(nodeKey, null);
        // A missing or empty node leaves the address and port keys untouched.
        if (node == null || node.isEmpty()) {
            return;
        }
        String address ;
        String port;
        // split at the last ':'
        final int index = node.lastIndexOf(':');
        if (index != -1) {
            address = node.substring(0, index).trim();
            port = node.substring(index+1).trim();
            if (!port.isEmpty()) {
                try {
                    int portInteger = Integer.parseInt(port);
                    if (portInteger < 0 || portInteger > 65535) {
                        // out of range
                        port = "";
                    }
                } catch (NumberFormatException e) {
                    // not a number
                    port = "";
                }
            }
        } else {
            address = node.trim();
            port = "";
        }
        // Both keys are written in one editor, so an invalid or absent port overwrites any earlier
        // port with an empty string.
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(addressKey, address);
            editor.putString(portKey, port);
            editor.apply();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        super.onSharedPreferenceChanged(sharedPreferences, s);
        // Only the last-updated key is reloaded here; subclasses handle their own keys after
        // calling this method.
        switch (s) {
            case "winlink_telnet_aredn_nodes_last_updated" -> loadPreferenceValue(s);
        }
    }
}
