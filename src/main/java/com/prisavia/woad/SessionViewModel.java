/*
 * Keeps the session list's sort direction, sort column and selected id in memory, and mirrors them
 * in the default shared preferences so they survive restarts. The constructor starts from the
 * defaults and overwrites them with the stored values. Each setter writes the preference with
 * apply, which saves in the background, before changing the field.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

/*
    Attempting to make our summary screen state sticky between application restarts.
    The sort and selection state is kept in the default shared preferences.
 */

public class SessionViewModel extends AndroidViewModel {

    private boolean sortAscending;
    private int sortColumn;
    private int selectedId;

    private final SharedPreferences preferences;

    public SessionViewModel(@NonNull Application app) {
        super(app);

        this.sortAscending = true;
        this.sortColumn = R.id.column_session_name;
        // -1 marks no selection, both here and as the preference default.
        this.selectedId = -1; // Use an invalid id
        this.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        if (preferences != null) {
            sortAscending = preferences.getBoolean("session_sort_ascending", true);
            sortColumn = preferences.getInt("session_sort_column", R.id.column_session_name);
            selectedId = preferences.getInt("session_selected_id", -1);
        }
    }

    int getSelectedId() {
        return this.selectedId;
    }

    boolean isSortAscending() {
        return sortAscending;
    }

    int getSortColumn() {
        return sortColumn;
    }

    void clearSelectedId() {
        // Only the field is reset; the stored id keeps its last value, so a new instance restores
        // that earlier selection.
        this.selectedId = -1; // Not a valid id
    }

    void setSelectedId(int id) {
        if (this.preferences != null) {
            this.preferences.edit().putInt("session_selected_id", id).apply();
        }
        this.selectedId = id;
    }

    void setSortColumn(int column) {
        if (this.preferences != null) {
            this.preferences.edit().putInt("session_sort_column", column).apply();
        }
        this.sortColumn = column;
    }

    void toggleSortAscending() {
        // The flipped value is what gets stored.
        sortAscending = !sortAscending;
        if (this.preferences != null) {
            this.preferences.edit().putBoolean("session_sort_ascending", this.sortAscending).apply();
        }
    }

}
