package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.preferences.ChannelPreferences;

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

import app.torsavo.RmsChannelFragment;
import webapi.WebApiStandIn;

/**
 * The channel screen as a session's settings open it (a torsavo session: its station screen's
 * channel entry): the list is fetched from the channel web API (served here on a local port) into
 * the database, listed by distance from the grid square, shown on the map, a channel picked lands
 * in the session's settings and the session starts with it, Back from the channel preferences
 * returns to the list, and a channel report request is queued in the outbox.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelsTest {
    // three torsavo 2000 Hz channels (mode 43) seen from JJ00 (0° N, 0° E): 1° north, 2° east and 6° east
    private static final String CHANNELS = "{\"Channels\":["
            + channel("FAR", "JJ30", 14105000) + "," + channel("N0RTH", "JJ01", 7101000) + ","
            + channel("EAST", "JJ10", 10145000) + "]}";

    private static String channel(String callsign, String grid, long frequency) {
        return "{\"Callsign\":\"" + callsign + "\",\"BaseCallsign\":\"" + callsign + "\",\"GridSquare\":\"" + grid
                + "\",\"Frequency\":" + frequency + ",\"Mode\":43,\"ServiceCode\":\"PUBLIC\",\"OperatingHours\":\"00-24\"}";
    }

    private WebApiStandIn server;
    private MainActivity activity;
    private SessionConfig session;
    private SessionFragment sessionScreen;
    private ChannelsFragment channels;

    /** The screen in the session screen's settings page. */
    private Fragment page() {
        ShadowLooper.idleMainLooper();
        return sessionScreen.getChildFragmentManager().findFragmentById(R.id.fragment_page_settings);
    }

    private void clickSetting(String key) {
        ((PreferenceFragmentCompat) page()).findPreference(key).performClick();
    }

    @Before
    public void fetch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new WebApiStandIn(0, CHANNELS, "{}");
        prefs().edit()
                .putString(ApiJsonRequest.BASE_URL_KEY, server.getBaseUrl())
                .putString("grid_square", "JJ00")
                .putInt("channel_sort_column", R.id.DISTANCE_COLUMN)
                .commit();
        session = new SessionConfig();
        session.name = "HF";
        session.protocol = "TORSAVO1_OUTGOING";
        session.settings.put("torsavo1_arq_bandwidth", "2000");
        activity.getSessionStore().addSession(session);
        waitFor(5, () -> session.rowId != 0);
        assertTrue(SessionsFragment.openSession(session));
        ShadowLooper.idleMainLooper();
        sessionScreen = (SessionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        clickSetting("protocol_settings_screen");
        clickSetting("torsavo1_addressing");
        clickSetting("torsavo1_rms_channel");
        channels = (ChannelsFragment) page();

        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_refresh));
        RecyclerView list = channels.getView().findViewById(R.id.channelScroll);
        waitFor(5, () -> list.getAdapter().getItemCount() == 3);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void stop() {
        server.close();
        ScreenDriver.closeDatabase();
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
        assertEquals("N0RTH 111 0", row(0));
        assertEquals("EAST 222 90", row(1));
        assertEquals("FAR 667 90", row(2));
    }

    @Test
    public void mapShowsAMarkerPerChannel() throws Exception {
        ChannelsMapView map = channels.getView().findViewById(R.id.channels_map_view);
        waitFor(5, () -> channelMarkers(map.getOverlays()) == 3);
    }

    private static int channelMarkers(List<Overlay> overlays) {
        int n = 0;
        for (Overlay overlay : overlays)
            if (overlay instanceof Marker && "channel".equals(((Marker) overlay).getId()))
                n++;
        return n;
    }

    private RecyclerView.ViewHolder boundRow(int position) {
        RecyclerView list = channels.getView().findViewById(R.id.channelScroll);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void pickedChannelLandsInTheSessionSettings() {
        boundRow(1).itemView.performLongClick();
        assertTrue(page() instanceof RmsChannelFragment);
        assertEquals("EAST", prefs().getString("torsavo1_rms_address", ""));
        assertEquals(10145000L, prefs().getLong("torsavo1_rms_channel_frequency", 0));
        assertEquals(ChannelEntry.formatKey("EAST", 10145000L, 43), prefs().getString("session_rms_channel_key", ""));
    }

    @Test
    public void sessionStartsWithTheChannelUsed() throws Exception {
        // a click selects the channel; its row, drawn again, enables "Use channel"
        boundRow(0).itemView.performClick();
        boundRow(0);
        assertTrue(channels.getMenu().findItem(R.id.menu_new_session).isEnabled());
        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_new_session));
        sessionScreen.onMenuItemClick(sessionScreen.getMenu().findItem(R.id.action_start));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("start", start.getStringExtra("action"));
        assertEquals(session.rowId, start.getIntExtra("session", 0));
        waitFor(5, () -> "N0RTH".equals(activity.getSessionStore().getSession(session.rowId).settings.get("torsavo1_rms_address")));
    }

    @Test
    public void backFromTheChannelPreferencesReturnsToTheChannelList() {
        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_edit_channel_preferences));
        assertTrue(page() instanceof ChannelPreferences);
        activity.onBackPressed();
        assertTrue(page() instanceof ChannelsFragment);
        assertEquals(sessionScreen, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void channelReportRequestIsQueuedInTheOutbox() throws Exception {
        channels.onMenuItemClick(channels.getMenu().findItem(R.id.menu_forward_messages));
        waitFor(5, () -> activity.getMessageRepository().getOutboxMessages().size() == 1);
        Message request = ((MessageWithAttachments) activity.getMessageRepository().getOutboxMessages().get(0)).message;
        assertEquals("INQUIRY: CHANNELS", request.subject);
        assertEquals("43", request.body);
    }
}
