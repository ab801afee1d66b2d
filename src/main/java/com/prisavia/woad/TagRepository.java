package com.prisavia.woad;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;

import androidx.lifecycle.LiveData;

import com.prisavia.common.SeverityLevel;

import java.util.concurrent.Executors;

/**
 * Repository to provide single point of access to data. Uses the {@link AppDatabase}
 * data access object.
 */
public class TagRepository {

    /**
     * The LiveData from dao.getAll() is fetched once here and every caller of getEntries gets the
     * same object.
     */
    private final TagDao dao;
    private final LiveData allEntries;

    public TagRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        dao = db.tagDao();
        allEntries = dao.getAll();
    }

    private void storeEntry(LabeledValue w) {
        dao.delete(w);
    }

    /**
     * Runs on a worker thread. The duplicate warning is posted to the main handler, so showMessage
     * runs on the main thread.
     */
    private void insertEntry(LabeledValue w) {
        try {
            dao.insert(w);
        } catch (SQLiteConstraintException sqlce) {
            // The tag already exists in the database. All tags are unique.
            MainActivity.getInstance().getMainHandler().post(() ->
                    MainActivity.showMessage(
                            SeverityLevel.SEVERITY_LEVEL_WARNING,
                            MainActivity.getInstance().getString(R.string.warning_duplicate_tag, w.label), true, true));
        }
    }

    private void updateEntry(LabeledValue w) {
        try {
            dao.update(w);
        } catch (SQLiteConstraintException sqlce) {
            // The tag already exists in the database. All tags are unique.
            MainActivity.getInstance().getMainHandler().post(() ->
                    MainActivity.showMessage(
                            SeverityLevel.SEVERITY_LEVEL_WARNING,
                            MainActivity.getInstance().getString(R.string.warning_duplicate_tag, w.label), true, true));
        }
    }

    /**
     * Run {@link #storeEntry(LabeledValue)} on a background thread.
     * @param weather  entry to pass on
     */
    public void saveEntryAsync(LabeledValue weather) {
        // Each call makes a new single-thread executor, so separate calls have no order relative
        // to one another.
        Executors.newSingleThreadExecutor().execute(() -> storeEntry(weather));
    }

    /**
     * Find an existing entry.
     * @param label  tag to find
     * @return reference to existing row if found, otherwise 'null'
     */
    public LabeledValue findByName(String label) { return dao.findByTag(label); }

    /**
     * Get data for the view.
     *
     * @return data for view
     */
    public LiveData getEntries() {
        return allEntries;
    }

    /**
     * Insert entry on a background thread.
     * @param w  entry to insert
     */
    public void insertEntryAsync(LabeledValue w){
        Executors.newSingleThreadExecutor().execute(() -> insertEntry(w));
    }

    /**
     * Resolve 'w' to an existing row in the database, or insert the row. If the
     * row is already in the database its primary key is put in 'w'. The caller
     * needs to know the primary key.
     * @param w  entry to lookup or create
     */
    public void resolveEntry(LabeledValue w) {
        // Runs on the caller's thread. It looks up first and inserts only when no row has this
        // label. A duplicate insert is ignored and leaves w.value unchanged. Otherwise w.value
        // receives the result of dao.insert.
        LabeledValue buffer = findByName(w.label);
        if (buffer == null) {
            try {
                w.value = dao.insert(w);
            } catch (SQLiteConstraintException sqlce) {
                // do nothing
            }
        } else {
            w.value = buffer.getValue();
        }
    }

    /**
     * Update entry on a background thread.
     * @param w  entry to update
     */
    public void updateEntryAsync(LabeledValue w) {
        // A new executor per call, so this update is not ordered against other async calls.
        Executors.newSingleThreadExecutor().execute(() -> updateEntry(w));
    }
}
