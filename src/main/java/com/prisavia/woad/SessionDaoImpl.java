/*
 * Maps rows of the `session` table to SessionConfig objects and back through Room's SQLite layer,
 * and also pairs each non-terminal session with its matching `channel` row. Writes bind entity
 * fields or separate arguments into precompiled statements, and each write runs in its own
 * transaction. Reads run a query, look up each column index by name, and copy every row into a new
 * SessionConfig, using DatabaseConverters for state, the settings JSON and the message mode. The
 * three observe methods give Room's invalidation tracker a Callable that re-runs its query
 * whenever a watched table changes.
 */
package com.prisavia.woad;




import android.database.Cursor;

import androidx.lifecycle.LiveData;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.collection.ArrayMap;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;

/**
 * Implements SessionDao directly against one RoomDatabase. Apart from the reusable statements and
 * adapters built in the constructor, the instance keeps no state between calls, so it needs no
 * setup beyond construction. Each SessionConfig field has a fixed column, so a change to the
 * binding order in the insert helpers must be matched by the column reads in getAll, getById and
 * all three observe methods.
 */
public final class SessionDaoImpl implements SessionDao {
    /**
     * The one database that every adapter, shared statement and query here runs against. The
     * transactions that each write opens belong to this object, and the observe methods register
     * their LiveData with its invalidation tracker.
     */
    private final RoomDatabase database;

    /**
     * Plain insert used by insert(). Because the SQL says OR ABORT, inserting a row whose rowid
     * already exists fails with a constraint error and leaves the existing row untouched.
     */
    private final EntityInsertionAdapter sessionInsertAdapter;

    /**
     * Uses the same column list and binding as the insert adapter, but with OR REPLACE. A row that
     * already holds the same rowid is deleted and the new values take its place.
     */
    private final EntityInsertionAdapter sessionReplaceAdapter;

    /**
     * Deletes by primary key only. bindSessionDelete binds nothing but rowId, so every other field
     * of the passed entity is ignored when the row is located.
     */
    private final EntityDeletionOrUpdateAdapter sessionDeleteAdapter;

    /**
     * Rewrites only the ExtendedState column of one rowid. updateExtendedState binds the text
     * first and the rowid second.
     */
    private final SharedSQLiteStatement updateExtendedStateStatement;

    /**
     * Sets State and NextRun together for one rowid in a single statement. updateTimestamp binds
     * them in the order state, nextRun, rowid.
     */
    private final SharedSQLiteStatement updateStatusStatement1;

    /**
     * Writes the three Progress columns of one rowid. setPosition binds them in the order busy
     * flag, first float, second float, rowid.
     */
    private final SharedSQLiteStatement updateStatusStatement2;

    /**
     * An UPDATE with no WHERE clause, so each execution changes State on every session row at
     * once. saveHeader is its only user here.
     */
    private final SharedSQLiteStatement updateStatusStatement3;

    /**
     * Holds a DELETE rather than an UPDATE: it removes every session row whose Editable column is
     * 0. clear executes it with nothing bound.
     */
    private final SharedSQLiteStatement updateStatusStatement4;

    /**
     * Overwrites the nine user-editable columns of one rowid. State, ExtendedState, Editable,
     * NextRun, Default, the Progress columns and Terminal keep their stored values.
     */
    private final SharedSQLiteStatement updateSessionStatement;

    /**
     * Only creates the adapter and shared-statement objects and hands each its SQL through
     * createQuery. Nothing runs against the database here, so the constructor has no side effects
     * on stored data.
     */
    public SessionDaoImpl(RoomDatabase database) {
        this.database = database;
        this.sessionInsertAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // nullif turns a bound rowid of 0 into NULL, and SQLite then assigns a fresh
                // rowid. A SessionConfig with rowId 0 is therefore stored as a new row with a new
                // id. With rowId 7, the row is written with rowid 7, and the insert aborts if row
                // 7 already exists.
                return "INSERT OR ABORT INTO `session` (`rowid`,`Name`,`Protocol`,`State`,`ExtendedState`,`Editable`,`AutoConnectPeriod`,`AutoConnect`,`AutoStart`,`Notes`,`Settings`,`NextRun`,`Default`,`ProgressMessage`,`ProgressTotal`,`ProgressIsSending`,`RMSChannelKey`,`Terminal`,`MessageTransfer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object entity) {
                // Room passes the entity as a plain Object, so it is cast back to SessionConfig
                // before binding. Passing any other type throws ClassCastException.
                bindSessionInsert(stmt, (SessionConfig) entity);
            }
        };
        this.sessionReplaceAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // The same nullif rule applies: 0 becomes a new rowid. With rowId 7 and an
                // existing row 7, SQLite deletes the old row and inserts the new values under
                // rowid 7 instead of failing.
                return "INSERT OR REPLACE INTO `session` (`rowid`,`Name`,`Protocol`,`State`,`ExtendedState`,`Editable`,`AutoConnectPeriod`,`AutoConnect`,`AutoStart`,`Notes`,`Settings`,`NextRun`,`Default`,`ProgressMessage`,`ProgressTotal`,`ProgressIsSending`,`RMSChannelKey`,`Terminal`,`MessageTransfer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object entity) {
                // Binds through bindSessionReplace, which fills the nineteen placeholders exactly
                // as the insert path does.
                bindSessionReplace(stmt, (SessionConfig) entity);
            }
        };
        this.sessionDeleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            protected String createQuery() {
                // A single placeholder holds the rowid. When the rowid matches no row, nothing is
                // deleted and no error is raised.
                return "DELETE FROM `session` WHERE `rowid` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object entity) {
                // The entity is cast back from Object before its rowId is bound, as in the two
                // insertion adapters.
                bindSessionDelete(stmt, (SessionConfig) entity);
            }
        };
        this.updateExtendedStateStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                String _query = "UPDATE session SET ExtendedState=? WHERE rowid = ?";
                return _query;
            }
        };
        this.updateStatusStatement1 = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Placeholder 1 is the converted state, 2 is NextRun and 3 is the rowid.
                // updateTimestamp must keep that order when binding.
                String _query = "UPDATE session SET State=?, NextRun=? WHERE rowid = ?";
                return _query;
            }
        };
        this.updateStatusStatement2 = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Placeholders in order: ProgressIsSending as 0 or 1, ProgressMessage,
                // ProgressTotal, then the rowid in position 4.
                String _query = "UPDATE session SET ProgressIsSending=?, ProgressMessage=?, ProgressTotal=? WHERE rowid = ?";
                return _query;
            }
        };
        this.updateStatusStatement3 = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // No placeholder limits the rows, so State changes on every session, whichever
                // rowid it has.
                String _query = "UPDATE session SET State=?";
                return _query;
            }
        };
        this.updateStatusStatement4 = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Takes no arguments. Rows whose Editable column holds any value other than 0 are
                // kept.
                String _query = "DELETE FROM session WHERE Editable = 0";
                return _query;
            }
        };
        this.updateSessionStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                // Ten placeholders: the nine columns in the listed order, then the rowid tenth.
                // insertMessage binds by these positions, so reordering this SQL means renumbering
                // those binds.
                String _query = "UPDATE session SET Name=?, Protocol=?, AutoConnectPeriod=?, AutoConnect=?, AutoStart=?, Settings=?, Notes=?, RMSChannelKey=?, MessageTransfer=? WHERE rowid = ?";
                return _query;
            }
        };
    }

    /**
     * Fills the nineteen placeholders of the insert statement in column order, starting with
     * rowid, which the SQL wraps in nullif. Several fields are stored in columns with other names:
     * statusText in ExtendedState, enabled in Editable, stateSince in NextRun, active in Default,
     * minRate in ProgressMessage, maxRate in ProgressTotal, busy in ProgressIsSending, extraF in
     * RMSChannelKey and messageMode in MessageTransfer. The readers undo exactly this mapping.
     */
    private void bindSessionInsert(SupportSQLiteStatement statement, SessionConfig entity) {
        statement.bindLong(1, entity.rowId);
        // Null strings are stored as SQL NULL, and the readers check isNull before getString, so
        // they come back as null rather than an empty string.
        if (entity.name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.name);
        }
        if (entity.protocol == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.protocol);
        }
        // The state converter can return null. That case is stored as SQL NULL, and the readers
        // pass null back into shortToState.
        final Short _tmp = DatabaseConverters.stateToShort(entity.state);
        if (_tmp == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, _tmp);
        }
        if (entity.statusText == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, entity.statusText);
        }
        // Booleans are stored as 1 or 0. The readers treat any nonzero integer as true, so a
        // stored 2 would also read back as true.
        final int _tmp_1 = entity.enabled ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        // autoConnectPeriod is a plain integer column with no conversion in either direction.
        statement.bindLong(7, entity.autoConnectPeriod);
        final int _tmp_2 = entity.autoConnect ? 1 : 0;
        statement.bindLong(8, _tmp_2);
        final int _tmp_3 = entity.autoStart ? 1 : 0;
        statement.bindLong(9, _tmp_3);
        if (entity.notes == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, entity.notes);
        }
        // Settings are stored as the JSON text that DatabaseConverters.toJson produces. A null
        // result is stored as SQL NULL, and the readers hand null to fromJson in that case.
        final String _tmp_4 = DatabaseConverters.toJson(entity.settings);
        if (_tmp_4 == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, _tmp_4);
        }
        // stateSince goes into the NextRun column. updateTimestamp also writes NextRun, so the two
        // paths share this one value.
        statement.bindLong(12, entity.stateSince);
        final int _tmp_5 = entity.active ? 1 : 0;
        statement.bindLong(13, _tmp_5);
        // minRate and maxRate are widened from float to double for binding. The readers narrow
        // them back with getFloat.
        statement.bindDouble(14, entity.minRate);
        statement.bindDouble(15, entity.maxRate);
        final int _tmp_6 = entity.busy ? 1 : 0;
        statement.bindLong(16, _tmp_6);
        if (entity.extraF == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, entity.extraF);
        }
        final int _tmp_7 = entity.terminal ? 1 : 0;
        statement.bindLong(18, _tmp_7);
        // The message-mode converter can also return null, which is stored as SQL NULL in
        // MessageTransfer.
        final Short _tmp_8 = DatabaseConverters.messageDirectionToShort(entity.messageMode);
        if (_tmp_8 == null) {
            statement.bindNull(19);
        } else {
            statement.bindLong(19, _tmp_8);
        }
    }

    /**
     * Binds the same nineteen values in the same order as bindSessionInsert. The two must stay
     * identical because both adapters use the same column list and placeholder positions.
     */
    private void bindSessionReplace(SupportSQLiteStatement statement, SessionConfig entity) {
        statement.bindLong(1, entity.rowId);
        if (entity.name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.name);
        }
        if (entity.protocol == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.protocol);
        }
        final Short _tmp = DatabaseConverters.stateToShort(entity.state);
        if (_tmp == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, _tmp);
        }
        if (entity.statusText == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, entity.statusText);
        }
        final int _tmp_1 = entity.enabled ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        statement.bindLong(7, entity.autoConnectPeriod);
        final int _tmp_2 = entity.autoConnect ? 1 : 0;
        statement.bindLong(8, _tmp_2);
        final int _tmp_3 = entity.autoStart ? 1 : 0;
        statement.bindLong(9, _tmp_3);
        if (entity.notes == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, entity.notes);
        }
        final String _tmp_4 = DatabaseConverters.toJson(entity.settings);
        if (_tmp_4 == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, _tmp_4);
        }
        statement.bindLong(12, entity.stateSince);
        final int _tmp_5 = entity.active ? 1 : 0;
        statement.bindLong(13, _tmp_5);
        statement.bindDouble(14, entity.minRate);
        statement.bindDouble(15, entity.maxRate);
        final int _tmp_6 = entity.busy ? 1 : 0;
        statement.bindLong(16, _tmp_6);
        if (entity.extraF == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, entity.extraF);
        }
        final int _tmp_7 = entity.terminal ? 1 : 0;
        statement.bindLong(18, _tmp_7);
        final Short _tmp_8 = DatabaseConverters.messageDirectionToShort(entity.messageMode);
        if (_tmp_8 == null) {
            statement.bindNull(19);
        } else {
            statement.bindLong(19, _tmp_8);
        }
    }

    /**
     * Binds the rowid as the DELETE's only placeholder. The delete matches only the row stored
     * under exactly that rowid.
     */
    private void bindSessionDelete(SupportSQLiteStatement statement, SessionConfig entity) {
        statement.bindLong(1, entity.rowId);
    }

    /**
     * The returned value comes from sessionInsertAdapter.insertAndReturnId inside the try. If that call
     * throws, setTransactionSuccessful() is skipped, endTransaction() still runs, and the exception
     * reaches the caller.
     */
    @Override
    public Long insert(final SessionConfig session) {
        // Room's guard against running this blocking DAO call from within a suspending transaction
        // on the current thread. It throws before any transaction is opened here.
        this.database.assertNotSuspendingTransaction();
        Long _id;
        this.database.beginTransaction();

        try {
            // Returns the rowid of the row just written. For rowId 0 this is the id SQLite
            // assigned; for a nonzero rowId it is that same value.
            _id = this.sessionInsertAdapter.insertAndReturnId(session);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        return _id;
    }

    @Override
    public void insertMessage(final int SessionID, final String Name, final String Protocol, final int AutoConnectPeriod, final boolean AutoConnect, final boolean AutoStart, final PreferenceMap Settings, final String Notes, final String RMSChannelKey, final SessionConfig.MessageMode MessageTransfer) {
        this.database.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement for this SQL. The outer finally further
        // down must release it so that later calls can reuse it.
        final SupportSQLiteStatement _stmt = this.updateSessionStatement.acquire();
        // Arguments 1 to 9 follow the order of the SET list in updateSessionStatement's SQL. A
        // null Name is stored as SQL NULL, not as an empty string.
        if (Name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, Name);
        }

        if (Protocol == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, Protocol);
        }

        // AutoConnectPeriod is widened to long for binding. The two booleans follow as 1 or 0 in
        // positions 4 and 5.
        _stmt.bindLong(3, (long)AutoConnectPeriod);
        final int _tmp = AutoConnect ? 1 : 0;
        _stmt.bindLong(4, (long)_tmp);
        final int _tmp_1 = AutoStart ? 1 : 0;
        _stmt.bindLong(5, (long)_tmp_1);
        // Uses the same JSON conversion as the insert path, so a settings map written here reads
        // back through fromJson in the same way.
        final String _tmp_2 = DatabaseConverters.toJson(Settings);
        if (_tmp_2 == null) {
            _stmt.bindNull(6);
        } else {
            _stmt.bindString(6, _tmp_2);
        }

        if (Notes == null) {
            _stmt.bindNull(7);
        } else {
            _stmt.bindString(7, Notes);
        }

        if (RMSChannelKey == null) {
            _stmt.bindNull(8);
        } else {
            _stmt.bindString(8, RMSChannelKey);
        }

        // Uses the same converter as bindSessionInsert for MessageTransfer, and a null conversion
        // result is bound as SQL NULL.
        final Short _tmp_3 = DatabaseConverters.messageDirectionToShort(MessageTransfer);
        if (_tmp_3 == null) {
            _stmt.bindNull(9);
        } else {
            _stmt.bindLong(9, _tmp_3);
        }

        // Bound last because the rowid is the tenth placeholder, after the nine SET columns.
        _stmt.bindLong(10, (long)SessionID);

        // The inner finally calls endTransaction() whether or not executeUpdateDelete() throws, and
        // setTransactionSuccessful() is reached only after it returns. The outer finally hands the
        // statement back to updateSessionStatement.release on every path, including a failure in
        // beginTransaction().
        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateSessionStatement.release(_stmt);
        }

    }

    @Override
    public void saveHeader(final SessionConfig.SessionState State) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateStatusStatement3.acquire();
        // When the converter returns null, every row's State becomes SQL NULL and later reads back
        // through shortToState(null).
        final Short _tmp = DatabaseConverters.stateToShort(State);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, _tmp);
        }

        // Follows the same acquire, transaction and release pattern as insertMessage, so the
        // shared statement goes back to updateStatusStatement3 even when execution throws.
        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateStatusStatement3.release(_stmt);
        }

    }

    @Override
    public void delete(final SessionConfig session) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.sessionDeleteAdapter.handle(session);
            // Marks the transaction successful only when handle returns without throwing.
            // Otherwise endTransaction below discards the delete.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void updateTimestamp(final int sessionId, final SessionConfig.SessionState state, final long nextRun) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateStatusStatement1.acquire();
        final Short _tmp = DatabaseConverters.stateToShort(state);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, _tmp);
        }

        _stmt.bindLong(2, nextRun);
        // The rowid is the third placeholder, after the converted state and nextRun.
        _stmt.bindLong(3, (long)sessionId);

        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateStatusStatement1.release(_stmt);
        }

    }

    @Override
    public LiveData observeById(final int id) {
        String _sql = "SELECT * FROM session WHERE rowid = ?";
        // The query is acquired and bound once here and reused on every re-run of the Callable
        // below, so the id stays fixed for the life of this LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long)id);
        // Only the session table is watched, so changes to channel rows do not trigger a re-run.
        // The false flag matches the Callable, which opens no transaction of its own.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"session"}, false, new Callable<SessionConfig>() {
            public SessionConfig call() {
                // Runs on each invalidation. The cursor is closed in the finally block below, but
                // the query object is kept for the next run.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);

                SessionConfig _session;
                try {
                    // Column positions are looked up by name on every run. getColumnIndexOrThrow
                    // throws if a named column is absent from the result.
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
                    final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "Protocol");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
                    final int _cursorIndexOfExtendedState = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedState");
                    final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "Editable");
                    final int _cursorIndexOfAutoConnectPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnectPeriod");
                    final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnect");
                    final int _cursorIndexOfAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoStart");
                    final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
                    final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "Settings");
                    final int _cursorIndexOfNextRun = CursorUtil.getColumnIndexOrThrow(_cursor, "NextRun");
                    final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
                    final int _cursorIndexOfProgressMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressMessage");
                    final int _cursorIndexOfProgressTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressTotal");
                    final int _cursorIndexOfProgressIsSending = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressIsSending");
                    final int _cursorIndexOfRMSChannelKey = CursorUtil.getColumnIndexOrThrow(_cursor, "RMSChannelKey");
                    final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "Terminal");
                    final int _cursorIndexOfMessageTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageTransfer");
                    final SessionConfig _result;
                    // Only the first row is read. rowid is the table's key, so at most one row can
                    // match.
                    if (_cursor.moveToFirst()) {
                        _result = new SessionConfig();
                        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _result.name = null;
                        } else {
                            _result.name = _cursor.getString(_cursorIndexOfName);
                        }

                        if (_cursor.isNull(_cursorIndexOfProtocol)) {
                            _result.protocol = null;
                        } else {
                            _result.protocol = _cursor.getString(_cursorIndexOfProtocol);
                        }

                        final Short _tmp;
                        if (_cursor.isNull(_cursorIndexOfState)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getShort(_cursorIndexOfState);
                        }

                        // Turns the stored short, or null for a NULL column, back into a
                        // SessionState through the same converter family used when writing.
                        _result.state = DatabaseConverters.shortToState(_tmp);
                        if (_cursor.isNull(_cursorIndexOfExtendedState)) {
                            _result.statusText = null;
                        } else {
                            _result.statusText = _cursor.getString(_cursorIndexOfExtendedState);
                        }

                        // The Editable column is read into enabled, mirroring bindSessionInsert.
                        // Any nonzero integer counts as true.
                        final int _tmp_1 = _cursor.getInt(_cursorIndexOfEditable);
                        _result.enabled = _tmp_1 != 0;
                        _result.autoConnectPeriod = _cursor.getInt(_cursorIndexOfAutoConnectPeriod);
                        final int _tmp_2 = _cursor.getInt(_cursorIndexOfAutoConnect);
                        _result.autoConnect = _tmp_2 != 0;
                        final int _tmp_3 = _cursor.getInt(_cursorIndexOfAutoStart);
                        _result.autoStart = _tmp_3 != 0;
                        if (_cursor.isNull(_cursorIndexOfNotes)) {
                            _result.notes = null;
                        } else {
                            _result.notes = _cursor.getString(_cursorIndexOfNotes);
                        }

                        final String _tmp_4;
                        if (_cursor.isNull(_cursorIndexOfSettings)) {
                            _tmp_4 = null;
                        } else {
                            _tmp_4 = _cursor.getString(_cursorIndexOfSettings);
                        }

                        _result.settings = DatabaseConverters.fromJson(_tmp_4);
                        // NextRun is read into stateSince, the same field that bindSessionInsert
                        // writes to NextRun.
                        _result.stateSince = _cursor.getLong(_cursorIndexOfNextRun);
                        final int _tmp_5 = _cursor.getInt(_cursorIndexOfDefault);
                        _result.active = _tmp_5 != 0;
                        // ProgressMessage and ProgressTotal are read as floats into minRate and
                        // maxRate, mirroring the bindDouble calls used when writing.
                        _result.minRate = _cursor.getFloat(_cursorIndexOfProgressMessage);
                        _result.maxRate = _cursor.getFloat(_cursorIndexOfProgressTotal);
                        final int _tmp_6 = _cursor.getInt(_cursorIndexOfProgressIsSending);
                        _result.busy = _tmp_6 != 0;
                        if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                            _result.extraF = null;
                        } else {
                            // RMSChannelKey is read into extraF. observeAll uses the same column
                            // as the lookup key for a session's channel.
                            _result.extraF = _cursor.getString(_cursorIndexOfRMSChannelKey);
                        }

                        final int _tmp_7 = _cursor.getInt(_cursorIndexOfTerminal);
                        _result.terminal = _tmp_7 != 0;
                        final Short _tmp_8;
                        if (_cursor.isNull(_cursorIndexOfMessageTransfer)) {
                            _tmp_8 = null;
                        } else {
                            _tmp_8 = _cursor.getShort(_cursorIndexOfMessageTransfer);
                        }

                        _result.messageMode = DatabaseConverters.shortToMessageDirection(_tmp_8);
                    } else {
                        // No row has that id, so the LiveData emits null for this run.
                        _result = null;
                    }

                    _session = _result;
                } finally {
                    _cursor.close();
                }

                return _session;
            }

            // Returns the pooled query to Room only when this Callable is finalized by the garbage
            // collector, because every LiveData re-run still needs the bound statement until then.
            protected void finalize() {
                _statement.release();
            }

        });
    }

    public static List emptyList() {
        // Returns the shared immutable empty list from java.util.Collections. Adding to it throws
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public List getAll() {
        String _sql = "SELECT * FROM session";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "Protocol");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            final int _cursorIndexOfExtendedState = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedState");
            final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "Editable");
            final int _cursorIndexOfAutoConnectPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnectPeriod");
            final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnect");
            final int _cursorIndexOfAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoStart");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
            final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "Settings");
            final int _cursorIndexOfNextRun = CursorUtil.getColumnIndexOrThrow(_cursor, "NextRun");
            final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
            final int _cursorIndexOfProgressMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressMessage");
            final int _cursorIndexOfProgressTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressTotal");
            final int _cursorIndexOfProgressIsSending = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressIsSending");
            final int _cursorIndexOfRMSChannelKey = CursorUtil.getColumnIndexOrThrow(_cursor, "RMSChannelKey");
            final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "Terminal");
            final int _cursorIndexOfMessageTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageTransfer");
            // The list's initial capacity is set from the cursor's row count, so it does not have
            // to grow while being filled.
            final List _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                // Each row becomes a fresh SessionConfig. The column-to-field mapping here must
                // stay the same as in getById and the observe methods.
                final SessionConfig _item = new SessionConfig();
                _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }

                if (_cursor.isNull(_cursorIndexOfProtocol)) {
                    _item.protocol = null;
                } else {
                    _item.protocol = _cursor.getString(_cursorIndexOfProtocol);
                }

                final Short _tmp;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getShort(_cursorIndexOfState);
                }

                _item.state = DatabaseConverters.shortToState(_tmp);
                if (_cursor.isNull(_cursorIndexOfExtendedState)) {
                    _item.statusText = null;
                } else {
                    _item.statusText = _cursor.getString(_cursorIndexOfExtendedState);
                }

                // The boolean columns are decoded as nonzero-means-true, the reverse of the 1 or 0
                // written by the binders.
                int _tmp_1 = _cursor.getInt(_cursorIndexOfEditable);
                boolean _tmpEnabled = _tmp_1 != 0;
                _item.enabled = _tmpEnabled;
                _item.autoConnectPeriod = _cursor.getInt(_cursorIndexOfAutoConnectPeriod);
                int _tmp_2 = _cursor.getInt(_cursorIndexOfAutoConnect);
                boolean _tmpAutoConnect = _tmp_2 != 0;
                _item.autoConnect = _tmpAutoConnect;
                int _tmp_3 = _cursor.getInt(_cursorIndexOfAutoStart);
                boolean _tmpAutoStart = _tmp_3 != 0;
                _item.autoStart = _tmpAutoStart;
                if (_cursor.isNull(_cursorIndexOfNotes)) {
                    _item.notes = null;
                } else {
                    _item.notes = _cursor.getString(_cursorIndexOfNotes);
                }

                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfSettings)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfSettings);
                }

                _item.settings = DatabaseConverters.fromJson(_tmp_4);
                _item.stateSince = _cursor.getLong(_cursorIndexOfNextRun);
                int _tmp_5 = _cursor.getInt(_cursorIndexOfDefault);
                boolean _tmpActive = _tmp_5 != 0;
                _item.active = _tmpActive;
                _item.minRate = _cursor.getFloat(_cursorIndexOfProgressMessage);
                _item.maxRate = _cursor.getFloat(_cursorIndexOfProgressTotal);
                int _tmp_6 = _cursor.getInt(_cursorIndexOfProgressIsSending);
                boolean _tmpBusy = _tmp_6 != 0;
                _item.busy = _tmpBusy;
                if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                    _item.extraF = null;
                } else {
                    _item.extraF = _cursor.getString(_cursorIndexOfRMSChannelKey);
                }

                int _tmp_7 = _cursor.getInt(_cursorIndexOfTerminal);
                boolean _tmpTerminal = _tmp_7 != 0;
                _item.terminal = _tmpTerminal;
                final Short _tmp_8;
                if (_cursor.isNull(_cursorIndexOfMessageTransfer)) {
                    _tmp_8 = null;
                } else {
                    _tmp_8 = _cursor.getShort(_cursorIndexOfMessageTransfer);
                }

                _item.messageMode = DatabaseConverters.shortToMessageDirection(_tmp_8);

                _result.add(_item);
            }

            // Once returned, the list no longer depends on the cursor, which the finally block
            // closes.
            return _result;
        } finally {
            _cursor.close();
            // The query goes back to Room's pool even when mapping throws, so the exception
            // reaches the caller without leaking the pooled object.
            _statement.release();
        }
    }

    @Override
    public SessionConfig getById(final int id) {
        String _sql = "SELECT * FROM session WHERE rowid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A negative or unused id simply matches no row, so the method returns null without an
        // error.
        _statement.bindLong(_argIndex, (long)id);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "Protocol");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
            final int _cursorIndexOfExtendedState = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedState");
            final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "Editable");
            final int _cursorIndexOfAutoConnectPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnectPeriod");
            final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnect");
            final int _cursorIndexOfAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoStart");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
            final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "Settings");
            final int _cursorIndexOfNextRun = CursorUtil.getColumnIndexOrThrow(_cursor, "NextRun");
            final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
            final int _cursorIndexOfProgressMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressMessage");
            final int _cursorIndexOfProgressTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressTotal");
            final int _cursorIndexOfProgressIsSending = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressIsSending");
            final int _cursorIndexOfRMSChannelKey = CursorUtil.getColumnIndexOrThrow(_cursor, "RMSChannelKey");
            final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "Terminal");
            final int _cursorIndexOfMessageTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageTransfer");
            final SessionConfig _result;
            // moveToFirst returns false on an empty result, which leads to the null return below.
            if (_cursor.moveToFirst()) {
                _result = new SessionConfig();
                _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.name = null;
                } else {
                    _result.name = _cursor.getString(_cursorIndexOfName);
                }

                if (_cursor.isNull(_cursorIndexOfProtocol)) {
                    _result.protocol = null;
                } else {
                    _result.protocol = _cursor.getString(_cursorIndexOfProtocol);
                }

                final Short _tmp;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getShort(_cursorIndexOfState);
                }

                _result.state = DatabaseConverters.shortToState(_tmp);
                if (_cursor.isNull(_cursorIndexOfExtendedState)) {
                    _result.statusText = null;
                } else {
                    _result.statusText = _cursor.getString(_cursorIndexOfExtendedState);
                }

                final int _tmp_1 = _cursor.getInt(_cursorIndexOfEditable);
                _result.enabled = _tmp_1 != 0;
                _result.autoConnectPeriod = _cursor.getInt(_cursorIndexOfAutoConnectPeriod);
                final int _tmp_2 = _cursor.getInt(_cursorIndexOfAutoConnect);
                _result.autoConnect = _tmp_2 != 0;
                final int _tmp_3 = _cursor.getInt(_cursorIndexOfAutoStart);
                _result.autoStart = _tmp_3 != 0;
                if (_cursor.isNull(_cursorIndexOfNotes)) {
                    _result.notes = null;
                } else {
                    _result.notes = _cursor.getString(_cursorIndexOfNotes);
                }

                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfSettings)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfSettings);
                }

                _result.settings = DatabaseConverters.fromJson(_tmp_4);
                _result.stateSince = _cursor.getLong(_cursorIndexOfNextRun);
                final int _tmp_5 = _cursor.getInt(_cursorIndexOfDefault);
                _result.active = _tmp_5 != 0;
                _result.minRate = _cursor.getFloat(_cursorIndexOfProgressMessage);
                _result.maxRate = _cursor.getFloat(_cursorIndexOfProgressTotal);
                final int _tmp_6 = _cursor.getInt(_cursorIndexOfProgressIsSending);
                _result.busy = _tmp_6 != 0;
                if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                    _result.extraF = null;
                } else {
                    _result.extraF = _cursor.getString(_cursorIndexOfRMSChannelKey);
                }

                final int _tmp_7 = _cursor.getInt(_cursorIndexOfTerminal);
                _result.terminal = _tmp_7 != 0;
                final Short _tmp_8;
                if (_cursor.isNull(_cursorIndexOfMessageTransfer)) {
                    _tmp_8 = null;
                } else {
                    _tmp_8 = _cursor.getShort(_cursorIndexOfMessageTransfer);
                }

                _result.messageMode = DatabaseConverters.shortToMessageDirection(_tmp_8);
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            // Released right after the single use, unlike the observe methods, which keep their
            // query alive for re-runs.
            _statement.release();
        }
    }

    @Override
    public LiveData observeAll() {
        String _sql = "SELECT * FROM session WHERE terminal = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"channel", "session"}, true, new Callable<List>() {
            public List call() {
                // The Callable opens its own transaction so that the session query and the channel
                // lookup in loadChannelEntries read the same database state.
                database.beginTransaction();

                try {
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);

                    try {
                        final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
                        final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "Protocol");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
                        final int _cursorIndexOfExtendedState = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedState");
                        final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "Editable");
                        final int _cursorIndexOfAutoConnectPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnectPeriod");
                        final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnect");
                        final int _cursorIndexOfAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoStart");
                        final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
                        final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "Settings");
                        final int _cursorIndexOfNextRun = CursorUtil.getColumnIndexOrThrow(_cursor, "NextRun");
                        final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
                        final int _cursorIndexOfProgressMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressMessage");
                        final int _cursorIndexOfProgressTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressTotal");
                        final int _cursorIndexOfProgressIsSending = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressIsSending");
                        final int _cursorIndexOfRMSChannelKey = CursorUtil.getColumnIndexOrThrow(_cursor, "RMSChannelKey");
                        final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "Terminal");
                        final int _cursorIndexOfMessageTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageTransfer");
                        // The first pass collects channel keys as map keys with null values.
                        // loadChannelEntries later replaces each value with the matching
                        // ChannelEntry, and a key shared by several sessions is stored only once.
                        final ArrayMap _collectionChannelEntry = new ArrayMap();

                        while (_cursor.moveToNext()) {
                            String _tmp;
                            if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getString(_cursorIndexOfRMSChannelKey);
                            }

                            // Sessions with a NULL RMSChannelKey take no part in the channel
                            // lookup and end up with a null channel.
                            if (_tmp != null) {
                                _collectionChannelEntry.put(_tmp, null);
                            }
                        }

                        // Rewinds to before the first row so that the second moveToNext loop
                        // starts again at row one. Without this, the second pass would see no rows
                        // and the result would be empty.
                        _cursor.moveToPosition(-1);
                        // A single batched lookup covers all distinct keys instead of one query
                        // per session. With no keys, that method returns at once.
                        loadChannelEntries(_collectionChannelEntry);
                        final List _result = new ArrayList(_cursor.getCount());

                        while (_cursor.moveToNext()) {
                            final SessionConfig _tmpSession;
                            // A row with every column NULL yields a pair whose session is null.
                            // Any other row is turned into a SessionConfig using the same mapping
                            // as getById.
                            if (_cursor.isNull(_cursorIndexOfRowId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfProtocol) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfExtendedState) && _cursor.isNull(_cursorIndexOfEditable) && _cursor.isNull(_cursorIndexOfAutoConnectPeriod) && _cursor.isNull(_cursorIndexOfAutoConnect) && _cursor.isNull(_cursorIndexOfAutoStart) && _cursor.isNull(_cursorIndexOfNotes) && _cursor.isNull(_cursorIndexOfSettings) && _cursor.isNull(_cursorIndexOfNextRun) && _cursor.isNull(_cursorIndexOfDefault) && _cursor.isNull(_cursorIndexOfProgressMessage) && _cursor.isNull(_cursorIndexOfProgressTotal) && _cursor.isNull(_cursorIndexOfProgressIsSending) && _cursor.isNull(_cursorIndexOfRMSChannelKey) && _cursor.isNull(_cursorIndexOfTerminal) && _cursor.isNull(_cursorIndexOfMessageTransfer)) {
                                _tmpSession = null;
                            } else {
                                _tmpSession = new SessionConfig();
                                _tmpSession.rowId = _cursor.getInt(_cursorIndexOfRowId);
                                if (_cursor.isNull(_cursorIndexOfName)) {
                                    _tmpSession.name = null;
                                } else {
                                    _tmpSession.name = _cursor.getString(_cursorIndexOfName);
                                }

                                if (_cursor.isNull(_cursorIndexOfProtocol)) {
                                    _tmpSession.protocol = null;
                                } else {
                                    _tmpSession.protocol = _cursor.getString(_cursorIndexOfProtocol);
                                }

                                Short _tmpShort;
                                if (_cursor.isNull(_cursorIndexOfState)) {
                                    _tmpShort = null;
                                } else {
                                    _tmpShort = _cursor.getShort(_cursorIndexOfState);
                                }

                                _tmpSession.state = DatabaseConverters.shortToState(_tmpShort);
                                if (_cursor.isNull(_cursorIndexOfExtendedState)) {
                                    _tmpSession.statusText = null;
                                } else {
                                    _tmpSession.statusText = _cursor.getString(_cursorIndexOfExtendedState);
                                }

                                // One boolean temporary is reused for each flag column in turn,
                                // and each flag is true when its stored integer is nonzero.
                                boolean _tmp_2;
                                if (_cursor.getInt(_cursorIndexOfEditable) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.enabled = _tmp_2;
                                _tmpSession.autoConnectPeriod = _cursor.getInt(_cursorIndexOfAutoConnectPeriod);
                                if (_cursor.getInt(_cursorIndexOfAutoConnect) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.autoConnect = _tmp_2;
                                if (_cursor.getInt(_cursorIndexOfAutoStart) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.autoStart = _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfNotes)) {
                                    _tmpSession.notes = null;
                                } else {
                                    _tmpSession.notes = _cursor.getString(_cursorIndexOfNotes);
                                }

                                String _tmpSettings;
                                if (_cursor.isNull(_cursorIndexOfSettings)) {
                                    _tmpSettings = null;
                                } else {
                                    _tmpSettings = _cursor.getString(_cursorIndexOfSettings);
                                }

                                _tmpSession.settings = DatabaseConverters.fromJson(_tmpSettings);
                                _tmpSession.stateSince = _cursor.getLong(_cursorIndexOfNextRun);
                                if (_cursor.getInt(_cursorIndexOfDefault) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.active = _tmp_2;
                                _tmpSession.minRate = _cursor.getFloat(_cursorIndexOfProgressMessage);
                                _tmpSession.maxRate = _cursor.getFloat(_cursorIndexOfProgressTotal);
                                if (_cursor.getInt(_cursorIndexOfProgressIsSending) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.busy = _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                                    _tmpSession.extraF = null;
                                } else {
                                    _tmpSession.extraF = _cursor.getString(_cursorIndexOfRMSChannelKey);
                                }

                                if (_cursor.getInt(_cursorIndexOfTerminal) != 0) {
                                    _tmp_2 = true;
                                } else {
                                    _tmp_2 = false;
                                }

                                _tmpSession.terminal = _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfMessageTransfer)) {
                                    _tmpShort = null;
                                } else {
                                    _tmpShort = _cursor.getShort(_cursorIndexOfMessageTransfer);
                                }

                                _tmpSession.messageMode = DatabaseConverters.shortToMessageDirection(_tmpShort);
                            }

                            // The key is read again from the current row to find its channel. A
                            // key with no matching channel row keeps the null placeholder from the
                            // first pass, so that pair's channel is null.
                            String _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getString(_cursorIndexOfRMSChannelKey);
                            }

                            ChannelEntry _tmpChannel;
                            if (_tmpKey != null) {
                                _tmpChannel = (ChannelEntry) _collectionChannelEntry.get(_tmpKey);
                            } else {
                                _tmpChannel = null;
                            }

                            // Each row adds exactly one pair, so the list has as many entries as
                            // there are rows with Terminal 0.
                            SessionChannelPair _item = new SessionChannelPair();
                            _item.session = _tmpSession;
                            _item.channel = _tmpChannel;
                            _result.add(_item);
                        }

                        // Reached only after every row has been mapped. An exception skips setTransactionSuccessful(),
                        // but the finally blocks still close the cursor and call endTransaction().
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }

            }

            // Keeps the pooled query until the garbage collector finalizes this Callable, as in
            // observeById.
            protected void finalize() {
                _statement.release();
            }

        });
    }

    @Override
    public LiveData observeTerminals() {
        String _sql = "SELECT * FROM session WHERE terminal = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"session"}, true, new Callable<List>() {
            public List call() {
                // Wrapped in a transaction as observeAll is, though here it covers only the one
                // session query.
                database.beginTransaction();

                try {
                    // The copy flag passed here is false, unlike the channel-joining query in
                    // observeAll.
                    final Cursor _cursor = DBUtil.query(database, _statement, false, null);

                    try {
                        final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
                        final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "Protocol");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
                        final int _cursorIndexOfExtendedState = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedState");
                        final int _cursorIndexOfEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "Editable");
                        final int _cursorIndexOfAutoConnectPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnectPeriod");
                        final int _cursorIndexOfAutoConnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoConnect");
                        final int _cursorIndexOfAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoStart");
                        final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
                        final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "Settings");
                        final int _cursorIndexOfNextRun = CursorUtil.getColumnIndexOrThrow(_cursor, "NextRun");
                        final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
                        final int _cursorIndexOfProgressMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressMessage");
                        final int _cursorIndexOfProgressTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressTotal");
                        final int _cursorIndexOfProgressIsSending = CursorUtil.getColumnIndexOrThrow(_cursor, "ProgressIsSending");
                        final int _cursorIndexOfRMSChannelKey = CursorUtil.getColumnIndexOrThrow(_cursor, "RMSChannelKey");
                        final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "Terminal");
                        final int _cursorIndexOfMessageTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageTransfer");
                        // An empty result gives an empty list, so the LiveData emits an empty list
                        // rather than null.
                        final List _result = new ArrayList(_cursor.getCount());

                        while (_cursor.moveToNext()) {
                            final SessionConfig _item = new SessionConfig();
                            _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _item.name = null;
                            } else {
                                _item.name = _cursor.getString(_cursorIndexOfName);
                            }

                            if (_cursor.isNull(_cursorIndexOfProtocol)) {
                                _item.protocol = null;
                            } else {
                                _item.protocol = _cursor.getString(_cursorIndexOfProtocol);
                            }

                            final Short _tmp;
                            if (_cursor.isNull(_cursorIndexOfState)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getShort(_cursorIndexOfState);
                            }

                            _item.state = DatabaseConverters.shortToState(_tmp);
                            if (_cursor.isNull(_cursorIndexOfExtendedState)) {
                                _item.statusText = null;
                            } else {
                                _item.statusText = _cursor.getString(_cursorIndexOfExtendedState);
                            }

                            _item.enabled = _cursor.getInt(_cursorIndexOfEditable) != 0;
                            _item.autoConnectPeriod = _cursor.getInt(_cursorIndexOfAutoConnectPeriod);
                            _item.autoConnect = _cursor.getInt(_cursorIndexOfAutoConnect) != 0;
                            _item.autoStart = _cursor.getInt(_cursorIndexOfAutoStart) != 0;
                            if (_cursor.isNull(_cursorIndexOfNotes)) {
                                _item.notes = null;
                            } else {
                                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                            }

                            final String _tmp_4;
                            if (_cursor.isNull(_cursorIndexOfSettings)) {
                                _tmp_4 = null;
                            } else {
                                _tmp_4 = _cursor.getString(_cursorIndexOfSettings);
                            }

                            _item.settings = DatabaseConverters.fromJson(_tmp_4);
                            _item.stateSince = _cursor.getLong(_cursorIndexOfNextRun);
                            _item.active = _cursor.getInt(_cursorIndexOfDefault) != 0;
                            _item.minRate = _cursor.getFloat(_cursorIndexOfProgressMessage);
                            _item.maxRate = _cursor.getFloat(_cursorIndexOfProgressTotal);
                            _item.busy = _cursor.getInt(_cursorIndexOfProgressIsSending) != 0;
                            if (_cursor.isNull(_cursorIndexOfRMSChannelKey)) {
                                _item.extraF = null;
                            } else {
                                _item.extraF = _cursor.getString(_cursorIndexOfRMSChannelKey);
                            }

                            // terminal is read back as well; for rows this query returns it is
                            // true, since the WHERE clause keeps only Terminal = 1 and 1 is
                            // nonzero.
                            _item.terminal = _cursor.getInt(_cursorIndexOfTerminal) != 0;
                            final Short _tmp_8;
                            if (_cursor.isNull(_cursorIndexOfMessageTransfer)) {
                                _tmp_8 = null;
                            } else {
                                _tmp_8 = _cursor.getShort(_cursorIndexOfMessageTransfer);
                            }

                            _item.messageMode = DatabaseConverters.shortToMessageDirection(_tmp_8);
                            _result.add(_item);
                        }

                        // Marked successful only after the loop has mapped every row; an exception
                        // skips this line, and the finally blocks still close the cursor and end
                        // the transaction.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Integer findIdByName(final String Name) {
        String _sql = "SELECT COUNT(rowId) FROM session WHERE Name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (Name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, Name);
        }

        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            Integer _result;
            // COUNT produces one result row, so the answer is read from column 0 of the first row.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateExtendedState(final int sessionId, final String extendedState) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateExtendedStateStatement.acquire();
        if (extendedState == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, extendedState);
        }

        _stmt.bindLong(2, (long)sessionId);

        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateExtendedStateStatement.release(_stmt);
        }

    }

    @Override
    public void clear() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateStatusStatement4.acquire();

        try {
            this.database.beginTransaction();

            try {
                // For a DELETE, executeUpdateDelete returns the number of rows removed, but that
                // count is discarded here.
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateStatusStatement4.release(_stmt);
        }

    }

    @Override
    public Boolean getFlag(final String ChannelKey) {
        String _sql = "SELECT EXISTS(SELECT * FROM channel WHERE [Key] = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (ChannelKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ChannelKey);
        }

        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            Boolean _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }

                Boolean _flag;
                if (_tmp == null) {
                    _flag = null;
                } else {
                    boolean _exists;
                    // Any nonzero value counts as true, the same rule the session readers use for
                    // flag columns.
                    if (_tmp != 0) {
                        _exists = true;
                    } else {
                        _exists = false;
                    }

                    _flag = _exists;
                }

                _result = _flag;
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Integer getIntValue(final String name, final int id) {
        String _sql = "SELECT COUNT(rowId) FROM session WHERE Name = ? AND rowid <> ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }

        _argIndex = 2;
        // The id is widened to long and bound as the second placeholder, after the name.
        _statement.bindLong(_argIndex, (long)id);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            Integer _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void setPosition(final int Session, final boolean Busy, final float MinRate, final float MaxRate) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updateStatusStatement2.acquire();
        final int _tmp = Busy ? 1 : 0;
        _stmt.bindLong(1, (long)_tmp);
        // The floats are widened to double by bindDouble. Values such as 1.5 survive the trip
        // exactly, and the readers narrow them back with getFloat.
        _stmt.bindDouble(2, MinRate);
        _stmt.bindDouble(3, MaxRate);
        _stmt.bindLong(4, (long)Session);

        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateStatusStatement2.release(_stmt);
        }

    }

    // Fills the map's values with the channel rows whose Key matches the map's keys.
    private void loadChannelEntries(final ArrayMap _map) {
        // The binding loop below finishes before any put, and put only replaces the values of
        // existing keys, so this view of the keys stays stable throughout.
        final Set _keySet = _map.keySet();
        // An empty map means no session had a channel key. Returning here avoids building an IN ()
        // clause with no placeholders.
        if (_keySet.isEmpty()) {
            return;
        }

        // 999 matches SQLite's long-standing default limit on host parameters in one statement.
        // Larger maps go to RelationUtil.recursiveFetchArrayMap with a callback that re-enters this
        // method with the map it is handed.
        if (_map.size() > 999) {
            RelationUtil.recursiveFetchArrayMap(_map, false, _tmpMap -> {
                loadChannelEntries((ArrayMap) _tmpMap);
                return Unit.INSTANCE;
            });
            // Returns straight after the split fetch, so this call itself never runs a query over
            // the full oversized map.
            return;
        }

        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `Key`,`Date`,`DateInserted`,`Callsign`,`BaseCallsign`,`GridSquare`,`Frequency`,`Mode`,`Baud`,`Power`,`Height`,`Gain`,`Direction`,`OperatingHours`,`ServiceCode`,`GridSquareSelf`,`Distance`,`Bearing` FROM `channel` WHERE `Key` IN (");
        final int _inputSize = _keySet.size();
        // Writes one placeholder per key, separated by commas: three keys give IN (?,?,?), and the
        // closing parenthesis is appended next.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.append(")").toString(), _inputSize);
        int _argIndex = 1;
        // Keys are bound from index 1 in the set's iteration order. Order does not matter to IN,
        // but the number of binds must equal _inputSize.
        for (String _item : (Set<String>) _keySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }

            _argIndex++;
        }

        final Cursor _cursor = DBUtil.query(this.database, _stmt, false, null);

        try {
            // getColumnIndex returns -1 instead of throwing. In that case the method returns with
            // every map value still null, so every pair gets a null channel.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "Key");
            if (_itemKeyIndex == -1) {
                return;
            }

            while (_cursor.moveToNext()) {
                final String _tmpKey;
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                }

                // Rows whose Key is NULL or is not among the requested keys are skipped.
                if (_tmpKey != null && _map.containsKey(_tmpKey)) {
                    final ChannelEntry _entry = new ChannelEntry();
                    // Column positions 0 to 17 follow the order of the SELECT list above. Position
                    // 0 is Key, the same column used for the map lookup.
                    if (_cursor.isNull(0)) {
                        _entry.key = null;
                    } else {
                        _entry.key = _cursor.getString(0);
                    }

                    // Date and DateInserted are read as longs into timestamp and created.
                    _entry.timestamp = _cursor.getLong(1);
                    _entry.created = _cursor.getLong(2);
                    if (_cursor.isNull(3)) {
                        _entry.callsign = null;
                    } else {
                        _entry.callsign = _cursor.getString(3);
                    }

                    if (_cursor.isNull(4)) {
                        _entry.baseCallsign = null;
                    } else {
                        _entry.baseCallsign = _cursor.getString(4);
                    }

                    if (_cursor.isNull(5)) {
                        _entry.gridSquare = null;
                    } else {
                        _entry.gridSquare = _cursor.getString(5);
                    }

                    // Frequency is read as a long, while Mode through Direction are read as ints.
                    _entry.frequency = _cursor.getLong(6);
                    _entry.mode = _cursor.getInt(7);
                    _entry.baud = _cursor.getInt(8);
                    _entry.power = _cursor.getInt(9);
                    _entry.height = _cursor.getInt(10);
                    _entry.gain = _cursor.getInt(11);
                    _entry.direction = _cursor.getInt(12);
                    if (_cursor.isNull(13)) {
                        _entry.operatingHours = null;
                    } else {
                        _entry.operatingHours = _cursor.getString(13);
                    }

                    if (_cursor.isNull(14)) {
                        _entry.serviceCode = null;
                    } else {
                        _entry.serviceCode = _cursor.getString(14);
                    }

                    if (_cursor.isNull(15)) {
                        // GridSquareSelf is read into the locator field, and Distance and Bearing
                        // follow as ints.
                        _entry.locator = null;
                    } else {
                        _entry.locator = _cursor.getString(15);
                    }

                    _entry.distance = _cursor.getInt(16);
                    _entry.bearing = _cursor.getInt(17);
                    // put on an existing key replaces the null placeholder. If two channel rows
                    // had the same Key, the one read later would win.
                    _map.put(_tmpKey, _entry);
                }
            }
        } finally {
            // The cursor is closed even when mapping throws, and the exception then propagates
            // into observeAll's Callable.
            _cursor.close();
        }
    }

}
