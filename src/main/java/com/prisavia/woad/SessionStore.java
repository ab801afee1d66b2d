package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.prisavia.service.SessionBase;
import com.prisavia.service.WoADService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stored sessions and terminals, and the session registry of the service. The lists are
 * LiveData fetched once from the session DAO; the writes from the screens run in order on one
 * single-thread executor, and the service's findById runs behind them. The service
 * writes state, status text and progress of running sessions on its own threads, and registers the
 * sessions a listener starts for a caller, which are stored only while they run.
 */
public class SessionStore {
    private static final ExecutorService WRITES = Executors.newSingleThreadExecutor();
    private final AppDatabase database;
    private final SessionDao dao;
    private final TerminalLogDao terminalLogDao;
    // SessionChannelPair rows of the sessions (Terminal = 0)
    private final LiveData sessions;
    // SessionConfig rows of the terminals (Terminal = 1)
    private final LiveData terminals;
    // Sessions registered by a listener for an incoming call, by row id
    private final Map registered = Collections.synchronizedMap(new HashMap(4));

    public SessionStore(Application application) {
        database = AppDatabase.getInstance(application);
        dao = database.sessionDao();
        terminalLogDao = database.terminalLogDao();
        sessions = dao.observeAll();
        terminals = dao.observeTerminals();
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public LiveData getSessions() {
        return sessions;
    }

    public LiveData getSessionsLiveData() {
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

    /**
     * Stores a new session; its rowId is set once the row is written. Names are unique in the
     * table, so a name already taken gets a number after it ("New session 2").
     */
    public void addSession(SessionConfig session) {
        String name = session.name;
        for (int n = 2; dao.findIdByName(session.name) > 0; n++) {
            session.name = name + " " + n;
        }
        WRITES.execute(() -> {
            Long rowId = dao.insert(session);
            if (rowId != null) {
                session.rowId = rowId.intValue();
            }
        });
    }

    /**
     * Writes the settings the session screens edit (see SessionDao.insertMessage); state and
     * progress stay as stored.
     */
    public void updateSession(SessionConfig session) {
        WRITES.execute(() -> dao.insertMessage(session.rowId, session.name,
                session.protocol, session.autoConnectPeriod, session.autoConnect, session.autoStart,
                session.settings, session.notes, session.extraF, session.messageMode));
    }

    public void removeSession(SessionConfig session) {
        WRITES.execute(() -> dao.delete(session));
    }

    // ---- the running sessions, for the service (on its threads) ----

    /** Reads behind the writes handed over before it: a start reads what its editor just saved. */
    public SessionConfig findById(Integer rowId) {
        try {
            return WRITES.submit(() -> dao.getById(rowId)).get();
        } catch (ExecutionException e) {
            // the read's own failure, as the caller met it when it read on its own thread
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public List getAll() {
        return dao.getAll();
    }

    /** State and the time it holds since (or the next start of a waiting session). */
    public void update(SessionConfig session) {
        dao.updateTimestamp(session.rowId, session.state, session.stateSince);
    }

    public void updateStatusText(SessionConfig session) {
        dao.updateExtendedState(session.rowId, session.statusText);
    }

    public void updateLevels(SessionConfig session) {
        dao.setPosition(session.rowId, session.busy, session.minRate, session.maxRate);
    }

    public void setAllStates(SessionConfig.SessionState state) {
        dao.saveHeader(state);
    }

    /** Stores a session a listener started for a caller and hands it to the service. */
    public void register(SessionConfig session, SessionBase runner, WoADService service) {
        Long rowId = dao.insert(session);
        if (rowId != null) {
            session.rowId = rowId.intValue();
        }
        registered.put(session.rowId, session);
        service.addSession(session, runner);
    }

    public void registerSession(SessionConfig session, SessionBase runner, WoADService service) {
        register(session, runner, service);
    }

    /** Drops a registered session's row once it ends. */
    public void unregister(SessionConfig session) {
        registered.remove(session.rowId);
        dao.delete(session);
    }

    public void unregisterSession(SessionConfig session) {
        unregister(session);
    }

    public void remove(SessionConfig session) {
        unregister(session);
    }

    /** Drops the row of a registered session; stored sessions are left alone. */
    public void releaseSession(Integer rowId) {
        SessionConfig session = (SessionConfig) registered.remove(rowId);
        if (session != null) {
            dao.delete(session);
        }
    }

    /** Drops every row a listener registered, including those left from an earlier run. */
    public void shutdown() {
        registered.clear();
        dao.clear();
    }
}
