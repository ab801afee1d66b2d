package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

/**
 * Keeps the selected tag row and the sorting preferences.
 */
public class TagSortViewModel extends AndroidViewModel {
    private boolean sortAscending = true;
    /**
     * Default column, used when no preference is stored.
     */
    private int sortColumn = R.id.tagListTagName;
    /**
     * Keep track of the selected tag row.
     */
    private long selectedId = -1L;
    /**
     * Initialized before the constructor body runs, so MainActivity's instance must already exist.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());

    public TagSortViewModel(Application application) {
        super(application);
        // Load the user's default sorting preferences
        if (prefs != null) {
            // These keys must match the ones written in setSortColumn and toggleSortAscending.
            sortAscending = prefs.getBoolean("tag_sort_ascending", true);
            sortColumn = prefs.getInt("tag_sort_column", R.id.tagListTagName);
        }
    }

    long getSelectedId() {
        return selectedId;
    }

    boolean isSortAscending() { return sortAscending; }

    int getSortColumn() { return sortColumn; }

    /**
     * -1 means no row is selected, which is also the starting value.
     */
    void clearSelection() { selectedId = -1; }

    void setSelectedId(long id) {
        selectedId = id;
    }

    /**
     * Set the current sorting column.
     * @param requestedColumn the column to sort by
     */
    void setSortColumn(int requestedColumn) {
        // Save updated preferences
        if (prefs != null)
            prefs.edit().putInt("tag_sort_column", requestedColumn).apply();
        // apply() saves asynchronously, but the in-memory value is updated at once.
        sortColumn = requestedColumn;
    }

    /**
     * Toggle between sorting in ascending order and descending order.
     */
    void toggleSortAscending() {
        // The field flips first, so the saved value is the new order.
        sortAscending = !sortAscending;
        // Save updated preferences
        if (prefs != null)
            prefs.edit().putBoolean("tag_sort_ascending", sortAscending).apply();
    }

}
