package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.prisavia.service.AbstractSession2;
import com.prisavia.service.WoADService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session registry: the stored sessions (list, editor, export) and the state the service writes
 * for them while they run (state, status text, progress), plus the sessions a listener starts for
 * a caller, which are stored only while they run.
 */
public class ChannelStore {

    private final SessionDao dao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LiveData sessions;
    private LiveData terminals;
    /** Sessions registered by a listener for an incoming call, by row id. */
    private final Map registered = Collections.synchronizedMap(new HashMap(4));

    public ChannelStore(Application application) {
        dao = AppDatabase.getInstance(application).sessionDao();
    }

    // ---- the stored sessions, for the screens ----

    /** Sessions (not terminals) with their channels; the same LiveData on every call. */
    public LiveData getSessionsLiveData() {
        if (sessions == null) {
            sessions = dao.observeAll();
        }
        return sessions;
    }

    public LiveData getSessions() {
        return getSessionsLiveData();
    }

    public LiveData getTerminals() {
        if (terminals == null) {
            terminals = dao.observeTerminals();
        }
        return terminals;
    }

    /** Reads the row on the calling thread; null when there is none. */
    public SessionConfig getSession(int rowId) {
        return dao.getById(rowId);
    }

    /** Stores a new session; its rowId is set once the row is written. */
    public void addSession(final SessionConfig session) {
        executor.execute(() -> {
            Long rowId = dao.insert(session);
            if (rowId != null) {
                session.rowId = rowId.intValue();
            }
        });
    }

    public void removeSession(final SessionConfig session) {
        executor.execute(() -> dao.delete(session));
    }

    /** Writes what the editor changes: name, protocol, autoconnect, settings, notes, channel, transfer. */
    public void updateSession(final SessionConfig session) {
        executor.execute(() -> dao.insertMessage(session.rowId, session.name, session.protocol,
                session.autoConnectPeriod, session.autoConnect, session.autoStart, session.settings,
                session.notes, session.extraF, session.messageMode));
    }

    // ---- the running sessions, for the service ----

    public SessionConfig findById(Integer rowId) {
        return dao.getById(rowId);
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
    public void register(SessionConfig session, AbstractSession2 runner, WoADService service) {
        Long rowId = dao.insert(session);
        if (rowId != null) {
            session.rowId = rowId.intValue();
        }
        registered.put(session.rowId, session);
        service.addSession(session, runner);
    }

    public void registerSession(SessionConfig session, AbstractSession2 runner, WoADService service) {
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
