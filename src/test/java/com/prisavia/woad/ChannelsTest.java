package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.ApiJsonRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import webapi.WebApiStandIn;

/**
 * The channel screen as a session's settings open it: the list is fetched from the channel web API
 * (served here on a local port) into the database, listed by distance from the grid square, shown
 * on the map, picked for the session, and a channel report request is queued in the outbox.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelsTest {
    /** Stands for the session screen: hosts the channel screen and takes its pick. */
    public static class Host extends Fragment {
        static final int CONTAINER = View.generateViewId();
        Bundle picked;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(CONTAINER);
            getParentFragmentManager().setFragmentResultListener("channelSelected", this, (key, bundle) -> picked = bundle);
            return frame;
        }
    }

    // three VARA HF channels seen from JJ00 (0° N, 0° E): 1° north, 2° east and 6° east
    private static final String CHANNELS = "{\"Channels\":["
            + channel("FAR", "JJ30", 14105000) + "," + channel("NORTH", "JJ01", 7101000) + ","
            + channel("EAST", "JJ10", 10145000) + "]}";

    private static String channel(String callsign, String grid, long frequency) {
        return "{\"Callsign\":\"" + callsign + "\",\"BaseCallsign\":\"" + callsign + "\",\"GridSquare\":\"" + grid
                + "\",\"Frequency\":" + frequency + ",\"Mode\":50,\"ServiceCode\":\"PUBLIC\",\"OperatingHours\":\"00-24\"}";
    }

    private WebApiStandIn server;
    private MainActivity activity;
    private Host host;
    private ChannelsFragment channels;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void fetch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new WebApiStandIn(0, CHANNELS, "{}");
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ApiJsonRequest.BASE_URL_KEY, server.getBaseUrl())
                .putString("grid_square", "JJ00")
                .putInt("channel_sort_column", R.id.DISTANCE_COLUMN)
                .commit();
        host = new Host();
        activity.pushFragment(host, "session");
        ShadowLooper.idleMainLooper();
        channels = new ChannelsFragment(7, null, Arrays.asList(50));
        host.getChildFragmentManager().beginTransaction().add(Host.CONTAINER, channels).commitNow();
        ShadowLooper.idleMainLooper();

        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_refresh));
        RecyclerView list = channels.getView().findViewById(R.id.channelScroll);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @After
    public void stop() {
        server.close();
        AppDatabase.instance.close();
        AppDatabase.instance = null;
    }

    /** Callsign, distance and bearing of a list row, as the row shows them. */
    private String row(int position) {
        RecyclerView list = channels.getView().findViewById(R.id.channelScroll);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        TableRow cells = (TableRow) holder.itemView;
        TableRow header = channels.getView().findViewById(R.id.channelTitleRow);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < header.getChildCount(); i++) {
            int id = header.getChildAt(i).getId();
            if (id == R.id.CALLSIGN_COLUMN || id == R.id.DISTANCE_COLUMN || id == R.id.AZIMUTH_COLUMN)
                text.append(((TextView) cells.getChildAt(i)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void fetchedChannelsAreListedByDistanceWithBearing() {
        assertEquals(Arrays.asList("/channel/list {\"ServiceCodes\":\"PUBLIC\"}"), server.received);
        assertEquals("NORTH 111 0", row(0));
        assertEquals("EAST 222 90", row(1));
        assertEquals("FAR 667 90", row(2));
    }

    @Test
    public void mapShowsAMarkerPerChannel() throws Exception {
        ChannelsMapView map = channels.getView().findViewById(R.id.channels_map_view);
        waitFor(() -> channelMarkers(map.getOverlays()) == 3);
    }

    private static int channelMarkers(List<Overlay> overlays) {
        int n = 0;
        for (Overlay overlay : overlays)
            if (overlay instanceof Marker && "channel".equals(((Marker) overlay).getId()))
                n++;
        return n;
    }

    @Test
    public void pickedChannelGoesToTheSession() {
        RecyclerView list = channels.getView().findViewById(R.id.channelScroll);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        holder.itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(host.picked);
        assertEquals(7, host.picked.getInt("sessionId"));
        assertEquals("EAST", host.picked.getString("callsign"));
        assertEquals(10145000L, host.picked.getLong("frequency"));
        assertEquals(50, host.picked.getInt("mode"));
    }

    @Test
    public void channelReportRequestIsQueuedInTheOutbox() throws Exception {
        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_forward_messages));
        waitFor(() -> activity.getMessageRepository().getOutboxMessages().size() == 1);
        Message request = ((MessageWithAttachments) activity.getMessageRepository().getOutboxMessages().get(0)).message;
        assertEquals("INQUIRY: CHANNELS", request.subject);
        assertEquals("50", request.body);
    }
}
