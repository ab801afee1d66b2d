package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The terminal log: the lines sent and received by each terminal session. Writes run in order on
 * one single-thread executor, so a start's clear runs before the lines that the session then logs.
 */
public class TerminalLogLoader {
    private static final ExecutorService WRITES = Executors.newSingleThreadExecutor();
    private final TerminalLogDao dao;

    public TerminalLogLoader(Application application) {
        dao = AppDatabase.getInstance(application).terminalLogDao();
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
        WRITES.execute(() -> dao.insert(entry));
    }

    public void clear(long sessionId) {
        WRITES.execute(() -> dao.deleteByTerminalId(sessionId));
    }
}
