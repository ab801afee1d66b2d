/*
 * Keeps the terminal list's sort column and direction, loading both from the default shared
 * preferences at construction and writing back each change. Saves go through apply, which updates
 * memory at once and writes to disk in the background. The pending sort column is kept only in
 * memory and starts at -1.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class TerminalSortViewModel extends androidx.lifecycle.AndroidViewModel {
    private boolean sortAscending;
    private int sortColumn;
    private int pendingSortColumn;
    private final SharedPreferences preferences;

    public TerminalSortViewModel(Application app) {
        super(app);
        sortAscending = true;
        // This default only applies when preferences are unavailable. The stored default is
        // the protocol column.
        sortColumn = R.id.terminal_label;
        pendingSortColumn = -1;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        if (preferences != null) {
            sortAscending = preferences.getBoolean("terminal_sort_ascending", true);
            sortColumn = preferences.getInt("terminal_sort_column", R.id.terminal_protocol);
        }
    }

    int getPendingSortColumn() { return pendingSortColumn; }
    boolean isSortAscending() { return sortAscending; }
    int getSortColumn() {return sortColumn; }
    
    void setPendingSortColumn(final int timestamp) { pendingSortColumn = timestamp; }
    
    void setSortColumn(final int resourceId) { 
        // Stored before the field changes, under the same key the constructor reads.
        if (preferences != null) preferences.edit().putInt("terminal_sort_column", resourceId).apply();
        sortColumn = resourceId; 
    }
    
    /**
     * The flag is flipped before it is saved, so the stored value is the new direction.
     */
    void toggleSortAscending() {
        sortAscending = !sortAscending;
        if (preferences != null) preferences.edit().putBoolean("terminal_sort_ascending", sortAscending).apply();
    }
}
