package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * The terminal log: the lines sent and received by each terminal session. Writes run on their
 * own single-thread executor.
 */
public class TerminalLogLoader {
    private final TerminalLogDao dao;

    public TerminalLogLoader(Application application) {
        dao = AppDatabase.getInstance(application).statusDao();
    }

    public LiveData getEntries(long sessionId) {
        return dao.observeByTerminalId(sessionId);
    }

    /**
     * Reads on the calling thread.
     */
    public List<TerminalLogEntry> getTerminalLogEntries(long sessionId) {
        return dao.getByTerminalId(sessionId);
    }

    public void insert(TerminalLogEntry entry) {
        Executors.newSingleThreadExecutor().execute(() -> dao.insert(entry));
    }

    public void clear(long sessionId) {
        Executors.newSingleThreadExecutor().execute(() -> dao.deleteByTerminalId(sessionId));
    }
}
