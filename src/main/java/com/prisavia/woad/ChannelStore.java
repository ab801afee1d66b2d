package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.concurrent.Executors;

/**
 * The stored sessions and terminals. The lists are LiveData fetched once from the session DAO;
 * each write runs on its own single-thread executor, so separate writes are not ordered against
 * one another.
 */
public class ChannelStore {
    private final AppDatabase database;
    private final SessionDao dao;
    private final TerminalLogDao terminalLogDao;
    // SessionChannelPair rows of the sessions (Terminal = 0)
    private final LiveData sessions;
    // SessionConfig rows of the terminals (Terminal = 1)
    private final LiveData terminals;

    public ChannelStore(Application application) {
        database = AppDatabase.getInstance(application);
        dao = database.sessionDao();
        terminalLogDao = database.statusDao();
        sessions = dao.observeAll();
        terminals = dao.observeTerminals();
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public LiveData getSessions() {
        return sessions;
    }

    public LiveData getTerminals() {
        return terminals;
    }

    /**
     * Reads on the calling thread; null when no session has this id.
     */
    public SessionConfig getSession(int id) {
        return dao.getById(id);
    }

    LiveData getEntries(int id) {
        return dao.observeById(id);
    }

    LiveData getTerminalLog(long sessionId) {
        return terminalLogDao.observeByTerminalId(sessionId);
    }

    public void addSession(SessionConfig session) {
        Executors.newSingleThreadExecutor().execute(() -> dao.insert(session));
    }

    /**
     * Writes the settings the session screens edit (see SessionDao.insertMessage); state and
     * progress stay as stored.
     */
    public void updateSession(SessionConfig session) {
        Executors.newSingleThreadExecutor().execute(() -> dao.insertMessage(session.rowId, session.name,
                session.protocol, session.autoConnectPeriod, session.autoConnect, session.autoStart,
                session.settings, session.notes, session.extraF, session.messageMode));
    }

    public void removeSession(SessionConfig session) {
        Executors.newSingleThreadExecutor().execute(() -> dao.delete(session));
    }
}
