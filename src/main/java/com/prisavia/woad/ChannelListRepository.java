package com.prisavia.woad;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.RadianCoordinate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the channel DAO and exposes channels, which is rebuilt from trigger: every entry posted
 * there is passed to channelSource to pick the query that feeds the UI.
 */
public class ChannelListRepository {
    // Reference the dao so that it can be used in importChannels
    private final ChannelRepository dao;
    private LiveData currentSource;
    // This is the result of dao.getAll()
    private final LiveData allChannels;
    // This is the trigger object that causes a database query to happen
    private final MutableLiveData trigger;
    // This is the actual application/UI facing list of channels that will update based on the above
    public final LiveData channels;

    public ChannelListRepository(Application application) {
        dao = AppDatabase.getInstance(application).channelDao();
        currentSource = null;
        allChannels = dao.getAll();
        trigger = new MutableLiveData();
        // channels has no query of its own until postChannel is called at least once.
        channels = Transformations.switchMap(
                trigger,
                entry -> channelSource((ChannelEntry) entry)
        );
    }

    // Helper to add a new collection of channels to the database
    private void importChannels(SharedPreferences p, JSONObject root) {
        try {
            String gridSquare = p.getString("grid_square", "");
            RadianCoordinate location = CoordinateUtils.gridToLatLon(gridSquare);
            List<ChannelEntry> work = new ArrayList<>(2);
            SharedPreferences.Editor editor = p.edit();
            JSONArray channelList = root.getJSONArray("Channels");
            // Every entry of one import carries the same updateTime, and that same value is passed
            // to deleteById after the save.
            long updateTime = new Date().getTime();
            for (int i = 0, n = channelList.length(); i < n; i++) {
                JSONObject channel = channelList.getJSONObject(i);
                ChannelEntry entry = new ChannelEntry(channel, gridSquare, location, updateTime);
                work.add(entry);
            }
            // Reached only if the whole array parsed; a JSONException on any element skips the
            // save, the delete and the timestamp, so nothing from a partial import is written.
            dao.saveEntries(work);
            dao.deleteById(updateTime);
            if (editor != null) editor.putLong("channels_last_updated", new Date().getTime()).apply();
        } catch (JSONException e) {
            // NOP
        }
    }

    private LiveData channelSource(ChannelEntry entry) {
        return dao.queryFiltered(entry.mode, entry.callsign, entry.frequency);
    }

    // Helper to update the location information in the database for all the entries that contain
    // the property grid square
    private void updateGridSquare(String currentSquare) {
        // A null snapshot leaves the database untouched.
        List<ChannelEntry> current = dao.getSnapshot();
        if (current != null) {
            List<ChannelEntry> work = new ArrayList<>(current.size());
            RadianCoordinate location = CoordinateUtils.gridToLatLon(currentSquare);
            for (ChannelEntry snapshot : current) {
                // Entries whose locator already matches, ignoring case, are skipped; the rest are
                // copied before relocating so the snapshot objects stay unchanged.
                if (!snapshot.locator.equalsIgnoreCase(currentSquare)) {
                    ChannelEntry addMe = new ChannelEntry(snapshot);
                    addMe.updateLocation(currentSquare, location);
                    work.add(addMe);
                }
            }
            if (!work.isEmpty()) {
                dao.saveEntries(work);
            }
        }
    }

    public LiveData lookupChannels(List callsigns) {
        return dao.observeEntries(callsigns);
    }

    public LiveData pageChannels(List callsigns, int limit, int offset) {
        return dao.queryPage(callsigns, limit, offset);
    }

    // Wrapper to call importChannels as an async call from the user interface
    void importChannelsAsync(final JSONObject root, final SharedPreferences p, final Context c) {
        // Each call makes its own single-thread executor, so two imports started close together
        // are not ordered against each other.
        Executors.newSingleThreadExecutor().execute(() -> {
            importChannels(p, root);
        });
    }

    // This is the known consumer-facing interface; it is the trigger to cause the channels list
    // to start the db query to provide the filtered results
    public void postChannel(ChannelEntry entry) {
        // The entry's mode, callsign and frequency become the filter that channelSource queries
        // with.
        trigger.postValue(entry);
    }

    // Wrapper to call updateGridSquare as an async call from the user interface
    void updateGridSquareAsync(
            final String currentSquare) {
        Executors.newSingleThreadExecutor().execute(() -> {
            updateGridSquare(currentSquare);
        });
    }
}
