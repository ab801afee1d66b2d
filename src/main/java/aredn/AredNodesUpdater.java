package aredn;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Asks a mesh node for the services it knows (its sysinfo.json with services=1), saves the answer
 * for AredNodesProcessor, notes the time in winlink_telnet_aredn_nodes_last_updated and fills the
 * node list. Runs on its own thread and releases the lock it was given when done.
 */
public class AredNodesUpdater implements Runnable {
    private final String masterNode;
    private final String serviceTypeFilter;
    private final Semaphore lock;
    private final ListPreference nodes;

    public AredNodesUpdater(String masterNode, String serviceTypeFilter, Semaphore lock, ListPreference nodes) {
        this.masterNode = masterNode;
        this.serviceTypeFilter = serviceTypeFilter;
        this.lock = lock;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        try {
            Context context = nodes.getContext();
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://" + masterNode + ":8080/cgi-bin/sysinfo.json?services=1").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    data.write(buffer, 0, read);
                }
                Files.write(new File(context.getFilesDir(), AredNodesProcessor.SERVICES_FILE).toPath(), data.toByteArray());
            } finally {
                connection.disconnect();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("winlink_telnet_aredn_nodes_last_updated",
                    DateFormat.getDateTimeInstance().format(new Date())).apply();
            AredNodesProcessor.fill(nodes, serviceTypeFilter);
        } catch (IOException | RuntimeException e) {
            // An unreachable node leaves the list as it was.
        } finally {
            lock.release();
        }
    }
}
