package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The terminal log: the lines a terminal session received and sent, by session row id.
 */
public class TerminalLogLoader {

    private final TerminalLogDao dao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TerminalLogLoader(Application application) {
        dao = AppDatabase.getInstance(application).statusDao();
    }

    public void insert(final TerminalLogEntry entry) {
        executor.execute(() -> dao.insert(entry));
    }

    /** Empties the log of one terminal session. */
    public void clear(final int sessionId) {
        executor.execute(() -> dao.deleteByTerminalId(sessionId));
    }

    public LiveData getTerminalLogEntries(long sessionId) {
        return dao.observeByTerminalId(sessionId);
    }
}
