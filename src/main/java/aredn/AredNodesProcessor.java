package aredn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.ListPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Fills the node list from the services a mesh node reported last (saved by AredNodesUpdater):
 * each service whose name holds one of the filter words (comma or space separated, any case)
 * becomes an entry, its value "host:port". Runs on its own thread and releases the lock it was
 * given when done.
 */
public class AredNodesProcessor implements Runnable {
    static final String SERVICES_FILE = "aredn_services.json";

    private final String serviceTypeFilter;
    private final Semaphore lock;
    private final ListPreference nodes;

    public AredNodesProcessor(String serviceTypeFilter, Semaphore lock, ListPreference nodes) {
        this.serviceTypeFilter = serviceTypeFilter;
        this.lock = lock;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        try {
            fill(nodes, serviceTypeFilter);
        } finally {
            lock.release();
        }
    }

    static void fill(ListPreference nodes, String serviceTypeFilter) {
        Context context = nodes.getContext();
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        try {
            File file = new File(context.getFilesDir(), SERVICES_FILE);
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                JSONArray services = new JSONObject(text).optJSONArray("services");
                String[] filters = serviceTypeFilter == null ? new String[0]
                        : serviceTypeFilter.toLowerCase(Locale.ENGLISH).split("[,\\s]+");
                for (int i = 0; services != null && i < services.length(); i++) {
                    JSONObject service = services.getJSONObject(i);
                    String name = service.optString("name", "");
                    Uri link = Uri.parse(service.optString("link", ""));
                    if (link.getHost() == null || link.getPort() < 0 || !matches(name, filters)) {
                        continue;
                    }
                    entries.add(name);
                    values.add(link.getHost() + ":" + link.getPort());
                }
            }
        } catch (IOException | JSONException e) {
            // An unreadable list leaves no entries.
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            nodes.setEntries(entries.toArray(new CharSequence[0]));
            nodes.setEntryValues(values.toArray(new CharSequence[0]));
        });
    }

    private static boolean matches(String name, String[] filters) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String filter : filters) {
            if (!filter.isEmpty() && lower.contains(filter)) {
                return true;
            }
        }
        return false;
    }
}
