/*
 * Routes message tag work from callers to the dao of the AppDatabase. Each async method starts a
 * new single-thread executor that runs one private worker, and each worker makes one dao call with
 * the given list and, for two workers, a channel ID; two workers drop SQLiteConstraintException.
 * getByIds returns the dao's live data directly.
 */
package com.prisavia.woad;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.Executors;

class MessageTagRepository {
    private final MessageTagDao dao;

    MessageTagRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        dao = db.messageTagDao();
    }

    /**
     * Hands the list to dao.removeEntries and runs on whichever thread calls it.
     */
    private void insertAllNow(List entries) {
        dao.removeEntries(entries);
    }

    private void insertForChannel(long channelId, List entries) {
        dao.updateEntries(channelId, entries);
    }

    private void insertIgnoringDuplicates(List entries) {
        try {
            // A constraint failure here ends the call silently, leaving the caller no signal.
            dao.deleteEntries(entries);
        } catch (SQLiteConstraintException ignored) {

        }
    }

    private void insertForChannelIgnoring(long channelId, List entries) {
        try {
            dao.insertEntries(channelId, entries);
        } catch (SQLiteConstraintException ignored) {

        }
    }

    /**
     * Run {@link #insertAllNow(List)} on a background thread.
     * @param attachments  list of attachment details
     */
    void insertAllAsync(List attachments) {
        // A new executor per call means two calls are not ordered against each other.
        Executors.newSingleThreadExecutor().execute(() -> insertAllNow(attachments));
    }

    void insertForChannelAsync(long channelId, List entries) {
        Executors.newSingleThreadExecutor().execute(() -> insertForChannel(channelId, entries));
    }

    /**
     * Live data.
     * @param ids  IDs to find
     * @return the live data for the provided 'ids'
     */
    LiveData getByIds(List ids) {
        return dao.findAllByIds(ids);
    }

    void insertIgnoringDuplicatesAsync(List entries) {
        Executors.newSingleThreadExecutor().execute(() -> insertIgnoringDuplicates(entries));
    }

    void insertForChannelIgnoringAsync(long channelId, List entries) {
        Executors.newSingleThreadExecutor().execute(() -> insertForChannelIgnoring(channelId, entries));
    }
}
