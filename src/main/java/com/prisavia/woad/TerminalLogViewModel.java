/*
 * Holds the terminal log screen's state: the LiveData of a session's entries from SessionStore,
 * and a scroll-to-end flag mirrored in the default shared preferences under
 * terminal_scroll_to_end.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;

public class TerminalLogViewModel extends AndroidViewModel {
    private final SessionStore repository;
    private LiveData entries = null;
    private boolean scrollToEnd = true;
    private final SharedPreferences preferences;

    public TerminalLogViewModel(final Application application) {
        super(application);
        this.repository = new SessionStore(application);
        // Without MainActivity's instance or its application context, preferences stays null,
        // scrollToEnd keeps its default of true, and setScrollToEnd changes only the in-memory
        // value.
        if (MainActivity.getInstance() == null) {
            this.preferences = null;
        } else {
            Context context = MainActivity.getInstance().getApplicationContext();
            if (context == null) {
                this.preferences = null;
            } else {
                this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (this.preferences != null) {
                    scrollToEnd = this.preferences.getBoolean("terminal_scroll_to_end", true);
                }
            }
        }
    }

    public boolean isScrollToEnd() {
        return scrollToEnd;
    }

    /**
     * This is null until loadEntries runs; each load replaces the LiveData, so observers must
     * fetch it again.
     */
    LiveData getEntries() {
        return entries;
    }

    public void loadEntries(final int sessionId) {
        this.entries = repository.getEntries(sessionId);
    }

    public void setScrollToEnd(final boolean scrollToEnd) {
        if (preferences != null) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            preferences.edit().putBoolean("terminal_scroll_to_end", scrollToEnd).apply();
        }
        this.scrollToEnd = scrollToEnd;
    }
}
