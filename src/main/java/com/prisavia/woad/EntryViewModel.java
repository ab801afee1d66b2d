package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

/**
 * View model that holds the entries loaded from the {@link SessionStore}.
 */
public class EntryViewModel extends AndroidViewModel {
    private final SessionStore repository;

    // Up-to-date list of entries.
    private LiveData entries;

    public EntryViewModel(Application application) {
        super(application);
        repository = new SessionStore(application);
        entries = null;
    }

    /**
     * Returns null until loadEntries has been called.
     */
    LiveData getEntries() {
        return entries;
    }

    /**
     * Replaces the LiveData object, so observers of the old one must observe the new one to see
     * this channel's entries.
     */
    public void loadEntries(int channel) {
        // Replace the live data with the entries from the repository.
        entries = repository.getEntries(channel);
    }
}
