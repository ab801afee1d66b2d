/*
 * Keeps the channel list's sort column and direction, loads them from the default
 * SharedPreferences, and writes each change back.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

/**
 * View model to store the sorting preferences of the channel list view
 */
public class ChannelSortViewModel extends AndroidViewModel {
    private boolean ascending;
    private int sortColumn;
    private final SharedPreferences prefs;
    private boolean ready;
    private boolean pending;

    public ChannelSortViewModel(Application application) {
        super(application);
        // State variables
        this.ascending = true;
        // This default only holds if no preferences object is available; otherwise an unsaved
        // column falls back to FREQUENCY_COLUMN instead.
        this.sortColumn = R.id.LABEL_COLUMN;
        // Restore previously saved sorting options
        this.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        if (prefs != null) {
            this.ascending = prefs.getBoolean("channel_sort_ascending", true);
            this.sortColumn = prefs.getInt("channel_sort_column", R.id.FREQUENCY_COLUMN);
        }
        this.ready = true;
        this.pending = false;
    }

    boolean isAscending() { return ascending; }

    int getSortColumn() { return sortColumn; }

    /**
     * The column is stored before the field is updated; apply() writes to disk asynchronously.
     */
    void setSortColumn(int column) {
        if (prefs != null) prefs.edit().putInt("channel_sort_column", column).apply();
        this.sortColumn = column; }

    /**
     * Flips the direction first, so the stored value is always the new one.
     */
    void toggleAscending() {
        this.ascending = !this.ascending;
        if (prefs != null) prefs.edit().putBoolean("channel_sort_ascending", this.ascending).apply();
    }

}
