package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.ChannelPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
    This class maintains the UI for displaying the channels in the
    local database. The UI contains a map and a list of channels, and
    the user can switch between them. The user can refresh the channels
    using the menu options.

    The list of channels is shown in a RecyclerView.
 */
public class ChannelsFragment extends TitleRowDragFragment
        implements Toolbar.OnMenuItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    // the settings key for this fragment
    private static final String SETTINGS_KEY = "CHN";

    // key for saving the fragment state
    private static final String KEY_MODES = "modes";
    /**
     * These keys are read back in onCreate, so renaming one here without the other silently drops
     * that piece of state on recreation.
     */
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String CHANNEL_SELECTED_KEY = "channelSelected";
    private static final String VIEW_AS_LIST_KEY = "viewAsList";

    // the session id and the list of channel modes
    private int sessionId = 0;
    /**
     * Saved with putIntegerArrayList, so it must hold only Integer values; the no-arg constructor
     * starts it empty and onCreate refills it from the saved bundle.
     */
    private final ArrayList modes;

    // currently selected channel
    private ChannelEntry selectedChannel = null;

    // view model holding the sort column and order
    private ChannelSortViewModel channelController = null;

    // pointer to the adapter which feeds the RecyclerView
    private ChannelAdapter channelAdapter = null;

    /**
     * Stays null until onCreateView reads the preference. Since equalsIgnoreCase(null) is false,
     * the first grid square change after that always reaches the adapter.
     */
    private String gridSquare = null;

    // pointer to the channel map
    private ChannelsMapView mapView = null;

    // pointers to the switchable list and map views
    private View emptyView = null;
    private View listContainer = null;

    // the root view for this fragment
    private View rootView = null;

    // flag to track whether we are showing the list or map view
    private boolean viewAsList = true;

    // required public constructor
    public ChannelsFragment() {
        super();
        modes = new ArrayList(0);
        sessionId = 0;
        selectedChannel = null;
        channelController = null;
        channelAdapter = null;
        gridSquare = null;
        mapView = null;
        emptyView = null;
        listContainer = null;
        rootView = null;
        viewAsList = true;
    }

    // switch between list and map views
    private void applyViewMode(boolean asList) {
        // Before the view exists this returns without touching viewAsList, so the saved or default
        // mode is applied later from onCreateView.
        if (mapView == null || listContainer == null) {
            return;
        }
        // The hidden view is made INVISIBLE rather than GONE, so both the map and the list keep
        // their layout size while switched away.
        mapView.setVisibility(asList ? View.INVISIBLE : View.VISIBLE);
        listContainer.setVisibility(asList ? View.VISIBLE : View.INVISIBLE);
        if (emptyView != null) emptyView.setVisibility(asList ? View.GONE : View.VISIBLE);
        // getMenu() is dereferenced without a null check; this is only reached after setupToolbar
        // has run in onCreateView.
        getMenu().findItem(R.id.menu_view_list).setEnabled(asList);
        getMenu().findItem(R.id.menu_view_map).setEnabled(!asList);
        // The flag is stored only after the views were switched, and it is what
        // onSaveInstanceState persists.
        viewAsList = asList;
    }

    /*
        Builds and sends a channel list request for the service codes
        from the channel preferences; the response is handed to the
        message store.
     */
    private void requestChannelList() {
        // A JSONException from put() is swallowed, and in that case no request is queued at all.
        try {
            Context context = getContext();
            // With no context nothing is sent, and the user gets no message.
            if (context != null) {
                JSONObject requestBody = new JSONObject();
                RequestQueue queue = Volley.newRequestQueue(context);
                SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
                requestBody.put("ServiceCodes", ChannelPreferences.getChannelString(store));
                String url = "https://api.winlink.org/channel/list";
                queue.add(ApiJsonRequest.create(url, requestBody,
                        response -> {
                            // send to the message store for persistence
                            MainActivity.getInstance().getChannelRepository().importChannelsAsync(response, store, context);
                        },
                        error -> {
                            // The error text passes error.toString() as the format argument of the
                            // localized message.
                            String errorMessage = MainActivity.getInstance().getString(R.string.Error_ChannelRequest, error.toString());
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, errorMessage, true, true);
                        }));
            }
        } catch (JSONException ignore) {}
    }

    private void forwardMessages(SharedPreferences preferences, Context context) {
        MessageWithAttachments.sendChannelReportRequest(preferences, context, modes);
    }

    private void updateLastUpdatedText(SharedPreferences preferences, Context context) {
        if (preferences == null || context == null)
            return;
        // rootView must already be inflated. Callers are onCreateView after inflation, and the
        // preference listener, which is only registered from onResume.
        View lastUpdatedView = rootView.findViewById(R.id.lastUpdatedView);
        if (!(lastUpdatedView instanceof TextView))
            return;
        TextView label = (TextView) lastUpdatedView;
        // A value of 0 (also the default when the key is missing) means the list was never
        // fetched, so both placeholders show "-" instead of a date.
        long updatedMillis = preferences.getLong("channels_last_updated", 0L);
        if (updatedMillis == 0L) {
            label.setText(context.getString(R.string.ChannelUpdated, "-", "-"));
            return;
        }
        label.setText(context.getString(R.string.ChannelUpdated,
                DateFormatUtils.formatDate(new Date(updatedMillis),
                        DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS),
                gridSquare));
    }

    private void updateGpsMenuItem(SharedPreferences preferences) {
        // A missing state counts as stopped, so the start item is enabled until some other state
        // is stored.
        String state = preferences.getString("gps_update_state", "gps_state_stopped");
        // The menu may not exist yet if the toolbar hasn't been set up.
        Menu m = getMenu();
        if (m == null)
            return;
        MenuItem i = m.findItem(R.id.menu_gps_start);
        boolean enabled = state.equals("gps_state_stopped");
        if (i != null) {
            i.setEnabled(enabled);
        }
    }

    @Override
    protected void onColumnSelected(int colId) {
        // channelController is assigned in onCreateView, so column callbacks must not arrive
        // before the view is created.
        channelController.setSortColumn(colId);
    }

    /**
     * This overrides the fragment lifecycle method to create the fragment UI.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context may be null here; preferences then stays null, and the grid square read and
        // addPositionMarker both tolerate that.
        Context context = getContext();
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // inflate the fragment layout
        rootView = inflater.inflate(R.layout.channels_fragment, container, false);

        // get the view model holding the sort state
        channelController = MainActivity.getInstance().getDatabaseViewModel();

        // bind the map to cross-fragment communication and load the
        // initial set of channel markers
        mapView = rootView.findViewById(R.id.channels_map_view);
        if (mapView != null) {
            // setupMap must run before loadChannels, because loadChannels uses the stored fragment
            // for its result callback. The highlighted channel is handed over first so it can be
            // re-highlighted once markers arrive.
            mapView.setupMap(this, selectedChannel);
            mapView.addPositionMarker(preferences, context);
            mapView.loadChannels(modes);
        }

        // find the empty view label for the map
        emptyView = rootView.findViewById(R.id.mapEmptyView);

        // find the content container that holds the list view
        listContainer = rootView.findViewById(R.id.channels_container);

        // read the grid square from the user settings
        if (preferences != null) {
            // Read before the adapter is built below, because the adapter takes gridSquare in its
            // constructor.
            gridSquare = preferences.getString("grid_square", "");
        }

        // Must precede creating ChannelAdapter and applyViewMode, because both use getMenu().
        setupToolbar(this, rootView, R.id.commonToolbar, R.menu.channel_menu);

        // Column layout is only restored when the layout actually contains the title row.
        setTitleRow(rootView.findViewById(R.id.channelTitleRow));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }
        setScrollView(rootView.findViewById(R.id.channels_container));
        setRecyclerView(rootView.findViewById(R.id.channelScroll));

        // setup the RecyclerView
        if (getRecyclerView() != null) {
            // create the layout manager for the RecyclerView -- we'll use
            // a vertically scrolling linear layout
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setReverseLayout(false);

            // create the adapter for the RecyclerView
            channelAdapter = new ChannelAdapter(this, gridSquare, getMenu(), selectedChannel);
            getRecyclerView().setHasFixedSize(false);

            // connect the views, model and controller for the RecyclerView
            getRecyclerView().setLayoutManager(layoutManager);
            getRecyclerView().setAdapter(channelAdapter);
        }

        // the "open new session" item starts disabled
        setMenuItemEnabledById(R.id.menu_new_session, false);

        // set text for header labels
        View rateLabelView = rootView.findViewById(R.id.MODE_COLUMN);
        // Header labels depend on the selected modes, so they are set from the same modes list
        // used for loading.
        if (rateLabelView instanceof TextView) {
            ((TextView)rateLabelView).setText(ChannelEntry.rateLabelResFromList(modes));
        }
        View modeLabelView = rootView.findViewById(R.id.FREQUENCY_COLUMN);
        if (modeLabelView instanceof TextView) {
            ((TextView)modeLabelView).setText(ChannelEntry.modeLabelResFromList(modes));
        }

        if (context != null) {
            SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(context);
            updateLastUpdatedText(preferences1, context);
        }

        // show either the list or the map
        applyViewMode(viewAsList);

        updateIndicators();

        return rootView;
    }

    @Override
    protected void applyHeaderStyle(TextView headerView) {
        if (headerView.getId() == R.id.FREQUENCY_COLUMN) {
            // Widths are measured with the header's own paint, so they follow its font and size.
            // The frequency header gets the width of "M" plus today's localized date, and the
            // callsign header the width of five "M"s.
            headerView.setWidth((int) headerView.getPaint().measureText("M"
                    + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE)));
        } else if (headerView.getId() == R.id.CALLSIGN_COLUMN) {
            headerView.setWidth((int) headerView.getPaint().measureText("MMMMM"));
        }
    }

    @Override
    protected void refreshTitleRow() {
        channelAdapter.sortEntries();
    }

    @Override
    protected void onSelectedClicked() {
        // either turn on or turn off ascending sorting
        channelController.toggleAscending();
    }

    // open a new session for a channel
    void openChannelSession(ChannelEntry channel) {
        if (channel != null) {
            Fragment f = getParentFragment();
            if (f != null) {
                Bundle result = new Bundle();
                // These key names and the "channelSelected" result key must match whatever reads
                // this result. sessionId is included so the receiver can tell which session asked.
                result.putInt("sessionId", sessionId);
                result.putLong("frequency", channel.frequency);
                result.putString("callsign", channel.callsign);
                result.putString("baseCallsign", channel.baseCallsign);
                result.putInt("bearing", channel.bearing);
                result.putInt("mode", channel.mode);
                f.getParentFragmentManager().setFragmentResult("channelSelected", result);
                f.getChildFragmentManager().popBackStack();
            }
        }
    }

    // update the number of channels text
    void updateCountText(int count, int total) {
        View countView = rootView.findViewById(R.id.channelCountView);
        if (countView instanceof TextView) {
            ((TextView) countView).setText(
                    count > 0
                            ? getString(R.string.Channels_Count, total, count)
                            : getString(R.string.Channel_Count, total)
            );
        }
    }

    /**
     * Event handler triggered when this fragment is no longer visible, even though the
     * fragment may still be loaded and alive.
     */
    @Override
    public void onPause() {
        // unregister the preference change listener
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                // Paired with the registration in onResume, so no preference callbacks touch
                // rootView or the adapter while paused.
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        Fragment f = getParentFragment();
        // Undoes what onResume does to the parent fragment; the two branches must stay symmetric
        // or the parent's panels or actions stay hidden.
        if (f instanceof SessionFragment) {
            SessionFragment fragment = (SessionFragment) f;
            fragment.setPanelsHidden(false);
        } else if (f instanceof TerminalFragment) {
            TerminalFragment fragment = (TerminalFragment) f;
            fragment.setActionsHidden(false);
        }
        // Paired with mapView.onResume() in onResume.
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    // getter for the currently selected channel
    public ChannelEntry getSelectedChannel() {
        return selectedChannel;
    }

    // setter for the currently selected channel
    public void setSelectedChannel(ChannelEntry channel, boolean fromMap) {
        selectedChannel = channel;
        // A selection made on the map only updates the list, and one made in the list only updates
        // the map. This keeps the two from calling each other in a loop.
        if (fromMap) {
            if (channelAdapter != null)
                channelAdapter.notifyDataSetChanged();
        } else {
            if (mapView != null)
                mapView.setHighlightedChannelExternal(channel);
        }
    }

    /**
     * Event handler triggered when this fragment is visible; the fragment may be not be
     * running in the foreground of the user interface yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        // register the preference change listener so we can detect changes in the
        // last update time, grid square and GPS state, and update the UI accordingly
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
                updateGpsMenuItem(preferences);
            }
        }
        // load the channels for the selected modes
        channelAdapter.loadEntries(modes);

        Fragment f = getParentFragment();
        if (f instanceof SessionFragment) {
            SessionFragment fragment = (SessionFragment) f;
            fragment.setPanelsHidden(true);
        } else if (f instanceof TerminalFragment) {
            TerminalFragment fragment = (TerminalFragment) f;
            fragment.setActionsHidden(true);
        }
        if (mapView != null) mapView.onResume();
    }

    /*
        This overrides Fragment.onSaveInstanceState (Bundle outState) to
        persist essential state for this fragment.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // persist the list of channel modes (array list of Integer)
        outState.putIntegerArrayList(KEY_MODES, modes);
        outState.putInt(KEY_SESSION_ID, sessionId);
        outState.putParcelable(CHANNEL_SELECTED_KEY, selectedChannel);
        // Stored as 1 or 0; onCreate treats a missing value as 1, which means the list view.
        outState.putInt(VIEW_AS_LIST_KEY, viewAsList ? 1 : 0);
    }

    /**
     * Loads the adapter entries once the view has been created.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load the entries in the adapter
        if (channelAdapter != null) {
            channelAdapter.loadEntries(modes);
        }
    }

    /*
       Handles the toolbar menu items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_new_session) {
            if (selectedChannel != null) {
                openChannelSession(selectedChannel);
            }
            // The item is consumed even when nothing is selected, so the click is not passed on.
            return true;
        }

        if (id == R.id.menu_refresh) {
            requestChannelList();
            return true;
        }

        if (id == R.id.menu_forward_messages) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
                // true is returned only when a context exists; otherwise the later id checks run
                // and the method ends up returning false.
                forwardMessages(store, context);
                return true;
            }
        }

        if (id == R.id.menu_edit_channel_preferences) {
            Fragment f = getParentFragment();
            if (f != null) {
                f.getChildFragmentManager().beginTransaction().setReorderingAllowed(true)
                        .replace(getId(), new ChannelPreferences()).addToBackStack(null).commit();
            }
            return true;
        }
        if (id == R.id.menu_view_list) {
            applyViewMode(false);
            return true;
        }
        if (id == R.id.menu_view_map) {
            applyViewMode(true);
            return true;
        }
        if (id == R.id.menu_gps_start) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
                // Both location preferences default to true. If either is off, updates are not
                // started and the warning below is shown instead.
                if (store.getBoolean("update_lon_lat", true) && store.getBoolean("update_grid_square", true)) {
                    if (MainActivity.getInstance().getLocationController() != null) {
                        MainActivity.getInstance().getLocationController().resumeContinuous(MainActivity.getInstance());
                    }
                    // The click counts as handled even when there is no location controller, and
                    // no warning is shown in that case.
                    return true;
                }
            }
            if (context != null) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.GpsNotActive), true, true);
            }
            return true;
        }
        return false;
    }

    /**
     * This gets triggered any time a preference changes. We only care about updates to the
     * channel update time, the grid square and the GPS state, and we use that information
     * to update the values displayed by the fragment.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("channels_last_updated")) {
            Context context = getContext();
            updateLastUpdatedText(sharedPreferences, context);
            return;
        }
        if (key.equals("grid_square")) {
            String newValue = sharedPreferences.getString(key, "");
            // The comparison ignores case, so a grid square that differs only in letter case does
            // not reset the adapter's query.
            if (!newValue.equalsIgnoreCase(gridSquare)) {
                gridSquare = newValue;
                // tell the adapter about the new grid square
                channelAdapter.setQuery(gridSquare);
            }
            return;
        }
        if (key.equals("gps_update_state")) {
            updateGpsMenuItem(sharedPreferences);
        }
    }

    /**
     * Override the method that returns the key for the stored settings of this fragment.
     *
     * @return A string key that is the settings key for this fragment.
     */
    @Override
    public String getSettingsKey() {
        return SETTINGS_KEY;
    }

    // overridden getter for IsAscending
    @Override
    protected boolean isAscending() {
        return channelController.isAscending();
    }

    // overridden getter for GetSelectedId
    @Override
    protected int getSelectedId() {
        return channelController.getSortColumn();
    }

    /**
     * First stage of initializing this fragment.
     *
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            modes.clear();
            // Expects the list that onSaveInstanceState stored under the same key.
            modes.addAll(savedInstanceState.getIntegerArrayList(KEY_MODES));
            sessionId = savedInstanceState.getInt(KEY_SESSION_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the typed getParcelable is used, with the bundle's class loader set
                // first. Older releases use the untyped overload.
                savedInstanceState.setClassLoader(ChannelEntry.class.getClassLoader());
                selectedChannel = savedInstanceState.getParcelable(CHANNEL_SELECTED_KEY,
                        ChannelEntry.class);
            } else {
                selectedChannel = savedInstanceState.getParcelable(CHANNEL_SELECTED_KEY);
            }
            // Defaults to list view if the value was never saved.
            viewAsList = savedInstanceState.getInt(VIEW_AS_LIST_KEY, 1) != 0;
        }
    }

    /**
     * The system recreates fragments through the no-arg constructor, so these arguments survive
     * recreation only through onSaveInstanceState. The list is copied, so later changes to the
     * caller's list do not affect this fragment.
     */
    public ChannelsFragment(int sessionId, ChannelEntry initialChannel, List<Integer> modes) {
        super();
        if (modes != null) {
            this.modes = new ArrayList(modes.size());
            this.modes.addAll(modes);
        } else {
            this.modes = null;
        }
        this.selectedChannel = initialChannel;
        this.sessionId = sessionId;
        channelController = null;
        channelAdapter = null;
        gridSquare = null;
        mapView = null;
        emptyView = null;
        listContainer = null;
        rootView = null;
        viewAsList = true;
    }
}
