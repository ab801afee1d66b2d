/*
 * Settings screen for choosing a node for the peer-to-peer telnet connection. On creation it wires
 * the update button to fetch nodes from the master node, then reprocesses the stored list with the
 * saved service filter. A later filter change triggers another reprocess. A chosen node is split
 * into the remote address and port keys, which the remote settings screen reloads on resume.
 */
package settings.telnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.Locale;
import com.prisavia.woad.R;

public class P2pTelnetAredNSettings extends AredNodesPreferenceBase {

    /**
     * Builds the summary shown on the parent screen.
     *
     * @param context used for string resources
     * @return summary for parent
     */
    public static String buildSummary(Context context) {
        // Static so a parent screen can build the summary without this fragment. It returns null
        // without a context or preferences; otherwise master "m" and filter "f" give "m [f]".
        String summary = null;
        if (context != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                final String master = prefs.getString(
                    "winlink_telnet_aredn_master_node",
                    context.getString(R.string.aredn_default_master_node)
                );
                final String filter = prefs.getString(
                    "p2p_telnet_aredn_service_filters",
                    context.getString(R.string.aredn_default_p2p_service_filters)
                );
                summary = String.format(Locale.US, "%1$s [%2$s]", master, filter);
            }
        }
        return summary;
    }

    private boolean onUpdateClick(Preference preference) {
        updateNodes(getPrefs());
        // Returning true marks the click as handled.
        return true;
    }

    private void applyServiceFilters(SharedPreferences prefs) {
        final String serviceTypes = prefs.getString(
            "p2p_telnet_aredn_service_filters",
            getString(R.string.aredn_default_p2p_service_filters)
        );

        // Reprocessing here and fetching in updateNodes read the same filter key and default, so
        // both use one filter.
        processAredNodes(serviceTypes);
    }

    private void updateNodes(SharedPreferences prefs) {
        final String serviceTypes = prefs.getString(
            "p2p_telnet_aredn_service_filters",
            getString(R.string.aredn_default_p2p_service_filters)
        );
        updateAredNodes(prefs, serviceTypes);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_p2p_telnet_aredn);
        final Preference updateButton = findPreference("winlink_telnet_aredn_nodes_update");
        final Context context = getContext();
        if (updateButton != null) {
            updateButton.setOnPreferenceClickListener(this::onUpdateClick);
        }
        // Runs only when a context is present. If another run already holds the lock, this
        // reprocess is skipped silently.
        if (context != null) {
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            applyServiceFilters(prefs);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        switch (key) {
            // The node list is the base class's list, shared with the Winlink screen.
            case "winlink_telnet_aredn_nodes" -> splitAddressAndPort(
                    prefs,
                    "winlink_telnet_aredn_nodes",
                    "p2p_telnet_remote_address",
                    "p2p_telnet_remote_port"
                );
            // A filter change reprocesses the existing list instead of fetching it again.
            case "p2p_telnet_aredn_service_filters" -> applyServiceFilters(prefs);
        }
    }

}
