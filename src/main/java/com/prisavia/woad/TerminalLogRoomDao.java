/*
 * Implements the terminal log DAO directly against Room. Inserts return the new row id. Deletes
 * run per terminal id through a reusable shared statement. Reads are per terminal id, sorted by
 * time, either once on the calling thread or as LiveData that re-queries when the terminalLog
 * table changes. In every method, the parameter named sessionId is the value matched against the
 * terminalId column.
 */
package com.prisavia.woad;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Database access for the terminal log.
 */
public final class TerminalLogRoomDao implements TerminalLogDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<TerminalLogEntry> insertionAdapter;
    /**
     * Room hands out one cached compiled statement, or a new one when the cached one is already in
     * use; each borrow must be released.
     */
    private final SharedSQLiteStatement deleteByTerminalIdStatement;

    public TerminalLogRoomDao(RoomDatabase database) {
        this.database = database;
        // INSERT OR ABORT makes a conflicting row id fail with a constraint exception instead of
        // replacing the existing row.
        insertionAdapter = new EntityInsertionAdapter<TerminalLogEntry>(database) {
            @Override
            protected String createQuery() {
                // a row id of 0 lets SQLite assign a new row id
                return "INSERT OR ABORT INTO `terminalLog` (`terminalLogRowId`,`terminalId`,`Time`,`Direction`,`Entry`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, TerminalLogEntry entry) {
                // An id of 0 becomes NULL through nullif, so SQLite assigns the next row id; a
                // nonzero id is stored as given.
                statement.bindLong(1, entry.id);
                statement.bindLong(2, entry.sessionId);
                statement.bindLong(3, entry.timestamp);
                // flags goes into the Direction column and is read back from it unchanged.
                statement.bindLong(4, entry.flags);
                String text = entry.text;
                if (text == null) {
                    statement.bindNull(5);
                    return;
                }
                statement.bindString(5, text);
            }
        };
        deleteByTerminalIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM terminalLog WHERE terminalId = ?";
            }
        };
    }

    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void deleteByTerminalId(long sessionId) {
        database.assertNotSuspendingTransaction();
        // The statement is bound before the transaction and released in the outer finally, so it
        // goes back to Room even if the delete or the transaction fails.
        SupportSQLiteStatement statement = deleteByTerminalIdStatement.acquire();
        statement.bindLong(1, sessionId);
        try {
            database.beginTransaction();
            try {
                // Deleting for a terminal with no entries changes no rows and still commits.
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            deleteByTerminalIdStatement.release(statement);
        }
    }

    @Override
    public Long insert(TerminalLogEntry entry) {
        // The returned id comes from insertAndReturnId, boxed. On failure, endTransaction rolls
        // back and the exception propagates instead of returning.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        Long rowId;
        try {
            rowId = insertionAdapter.insertAndReturnId(entry);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rowId;
    }

    @Override
    public LiveData<List<TerminalLogEntry>> observeByTerminalId(long sessionId) {
        // The terminal id is bound once, when the LiveData is created, so every later re-run uses
        // it; rows come back in ascending Time order.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalLog WHERE terminalId = ? ORDER BY Time", 1);
        query.bindLong(1, sessionId);
        // Only the terminalLog table is watched, at table level, so an insert or delete for any
        // terminal re-runs this terminal's query.
        return database.getInvalidationTracker().createLiveData(new String[]{"terminalLog"}, false, new Callable<List<TerminalLogEntry>>() {
            @Override
            public List<TerminalLogEntry> call() {
                Cursor cursor = DBUtil.query(database, query, false, null);
                List<TerminalLogEntry> list;
                try {
                    // Columns are located by name per evaluation; a missing column throws instead
                    // of yielding -1.
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "terminalLogRowId");
                    int terminalIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "terminalId");
                    int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Time");
                    int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
                    int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Entry");
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        TerminalLogEntry entry = new TerminalLogEntry();
                        entry.id = cursor.getLong(rowIdIndex);
                        entry.sessionId = cursor.getLong(terminalIdIndex);
                        entry.timestamp = cursor.getLong(timeIndex);
                        // Direction is read as a long into flags, matching the bindLong on insert.
                        entry.flags = cursor.getLong(directionIndex);
                        if (cursor.isNull(textIndex)) {
                            entry.text = null;
                        } else {
                            entry.text = cursor.getString(textIndex);
                        }
                        list.add(entry);
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }

            // The pooled query is released only when this callable is collected, because every
            // re-run reuses it.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public List<TerminalLogEntry> getByTerminalId(long sessionId) {
        // Unlike the LiveData variant, this runs on the caller's thread and releases the query as
        // soon as reading ends.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalLog WHERE terminalId = ? ORDER BY Time", 1);
        query.bindLong(1, sessionId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        List<TerminalLogEntry> list;
        try {
            int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "terminalLogRowId");
            int terminalIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "terminalId");
            int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Time");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Entry");
            // With no matching entries, an empty list is returned, never null.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TerminalLogEntry entry = new TerminalLogEntry();
                entry.id = cursor.getLong(rowIdIndex);
                entry.sessionId = cursor.getLong(terminalIdIndex);
                entry.timestamp = cursor.getLong(timeIndex);
                entry.flags = cursor.getLong(directionIndex);
                if (cursor.isNull(textIndex)) {
                    entry.text = null;
                } else {
                    entry.text = cursor.getString(textIndex);
                }
                list.add(entry);
            }
        } finally {
            // Both the cursor and the pooled query are released in finally, even if reading a row
            // throws.
            cursor.close();
            query.release();
        }
        return list;
    }
}
