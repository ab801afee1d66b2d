package com.prisavia.woad;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

/**
 * The Android View Model for the message list.
 */

public class MessageListViewModel extends AndroidViewModel
{
    // Internal private fields.

    private int folderId;
    /**
     * The folder name and folder id are persisted separately, and each setter writes only its own
     * key.
     */
    private String folder;
    /**
     * The filter is held only in memory and is never written to preferences.
     */
    private String filter;

    // Internal cache of the sort options.

    private boolean sortAscending = true;
    /**
     * These initial values match the fallbacks used when a preference key is missing.
     */
    private int sortColumn = R.id.message_date_column;
    private long tagRowId = 0L;

    // Internal private local options.

    private final SharedPreferences preferences;

    /**
     * <p>Constructor for {@link MessageListViewModel}, the view model for
     * the message list.
     * </p>
     *
     * @param application the instance of WoAD
     */

    public MessageListViewModel(Application application)
    {
        super(application);

        // resetDefaults runs before the preferences are read, so stored values override its
        // folder, folder id and tag. With no preferences, its values remain.
        resetDefaults();
        
        // Retrieve the last-known local options.
        
        preferences = PreferenceManager.getDefaultSharedPreferences
        (
            MainActivity.getInstance().
            getApplicationContext()
        );

        // Without a preferences store, the defaults set above are kept.
        if (preferences != null)
        {
            sortAscending = preferences.getBoolean("message_sort_ascending", true);
            sortColumn = preferences.getInt("message_sort_column", R.id.message_date_column);
            folder = preferences.getString("message_folder", MainActivity.getInstance().
                    getApplicationContext().getString(R.string.message_folder_inbox));
            folderId = preferences.getInt("message_folder_id", R.id.drawer_inbox);
            tagRowId = preferences.getLong("message_tag_rowid", 0L);
        }
    }

    /**
     * <p>Returns the current folder id chosen to be displayed.
     * </p>
     *
     * @return folder id currently chosen to be displayed.
     */

    int getFolderId() { return folderId; }

    /**
     * <p>Returns the current folder chosen to be displayed.
     * </p>
     *
     * @return folder currently chosen to be displayed.
     */

    String getFolder()
    {
        return folder;
    }

    /**
     * <p>Returns the current filter used for display.
     * </p>
     *
     * @return this filter currently in use.
     */

    @SuppressWarnings("unused")
    String getFilter()
    {
        return filter;
    }

    /**
     * <p>Returns true to indicate the current sort is ascending.
     * </p>
     *
     * @return true to indicate the current sort is ascending.
     */

    @SuppressWarnings("unused")
    boolean isSortAscending()
    {
        return sortAscending;
    }

    /**
     * <p>Returns the current column chosen for sorting.
     * </p>
     *
     * @return current column chosen for sorting.
     */

    int getSortColumn()
    {
        return sortColumn;
    }

    /**
     * <p>Returns the current tag used for filtering.
     * </p>
     *
     * @return current tag used for filtering.
     */

    @SuppressWarnings("unused")
    long getTagRowId()
    {
        return tagRowId;
    }

    /**
     * <p>Resets the default message state.
     * </p>
     */

    void resetDefaults()
    {
        // Only the in-memory folder, folder id and tag are reset. The stored preferences and the
        // sort options are left unchanged.
        folderId = R.id.drawer_inbox;
        tagRowId = 0L;
        folder = MainActivity.getInstance().
                getApplicationContext().getString(R.string.message_folder_inbox);
    }

    /**
     * <p>Sets the folder identifier for this view model and stores it in
     * the single preferences store if available.
     * </p>
     *
     * @param id identifier to be saved as the folder identifier
     */

    void setFolderId(int id)
    {
        // apply() writes to disk asynchronously. The in-memory field is updated even when there is
        // no preferences store.
        if (preferences != null)
            preferences.edit().putInt("message_folder_id", id).apply();
        folderId = id;
    }

    /**
     * <p>Sets the folder for this view model and stores it in the single
     * preferences store if available.
     * </p>
     *
     * @param s name to be saved as the current folder
     */

    void setFolder(String s)
    {
        if (preferences != null)
            preferences.edit().putString("message_folder", s).apply();
        folder = s;
    }

    /**
     * <p>Sets the filter for this view model.
     * </p>
     *
     * @param s filter to be saved, or null
     */

    void setFilter(String s) { filter = s; }

    /**
     * <p>Sets the sort column for this view model and stores it in the single
     * preferences store if available.
     * </p>
     *
     * @param column number to be saved as the sort column
     */

    void setSortColumn(int column)
    {
        if (preferences != null)
            preferences.edit().putInt("message_sort_column", column).apply();
        sortColumn = column;
    }

    /**
     * <p>Sets the tag for this view model and stores it in the single preferences
     * store if available.
     * </p>
     *
     * @param rowId row id of the tag to be saved, or zero if no tag
     */

    void setTagRowId(long rowId)
    {
        if (preferences != null)
            preferences.edit().putLong("message_tag_rowid", rowId).apply();
        tagRowId = rowId;
    }

    /**
     * <p>Sets the sort order to ascending or descending, and stores the result in the
     * single preferences store if available.
     * </p>
     */

    void toggleSortAscending()
    {
        // The order is flipped before it is persisted, so the stored value is always the new
        // order.
        sortAscending = !sortAscending;
        if (preferences != null)
            preferences.edit().putBoolean("message_sort_ascending", sortAscending).apply();
    }

} // end class MessageListViewModel
