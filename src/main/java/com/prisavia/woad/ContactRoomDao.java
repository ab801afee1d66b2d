/*
 * Implements the contact DAO directly against Room. Inserts and deletes go through Room statement
 * adapters inside a transaction. Queries are wrapped as LiveData that re-run when the invalidation
 * tracker reports a change to the contact table. The rowid column is stored from and read into the
 * record's priority field, which ties insert, delete and the query mappers together. Both queries
 * map each cursor row into a new ContactRecord, turning SQL NULL into a null field.
 */
package com.prisavia.woad;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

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
 * Database access for the contact list.
 */
public final class ContactRoomDao implements ContactDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<ContactRecord> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<ContactRecord> deletionAdapter;

    public ContactRoomDao(RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE overwrites an existing row with the same rowid instead of failing with
        // a constraint error.
        insertionAdapter = new EntityInsertionAdapter<ContactRecord>(database) {
            @Override
            protected String createQuery() {
                // a rowid of 0 lets SQLite assign a new row id
                return "INSERT OR REPLACE INTO `contact` (`rowid`,`Name`,`To`,`Cc`,`Notes`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ContactRecord contact) {
                // priority supplies the rowid. A priority of 0 becomes NULL through nullif, so
                // SQLite picks a new rowid; a priority of 7 replaces row 7.
                statement.bindLong(1, contact.priority);
                // Each nullable text field is bound explicitly as SQL NULL when it is null, and as
                // a string otherwise.
                String name = contact.name;
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                // callsigns is written to the To column and addresses to Cc; both query mappers
                // read them back the same way.
                String to = contact.callsigns;
                if (to == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, to);
                }
                String cc = contact.addresses;
                if (cc == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, cc);
                }
                String notes = contact.notes;
                if (notes == null) {
                    statement.bindNull(5);
                    return;
                }
                statement.bindString(5, notes);
            }
        };
        // Deletion matches only on rowid, so every field of the passed record except priority is
        // ignored.
        deletionAdapter = new EntityDeletionOrUpdateAdapter<ContactRecord>(database) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `contact` WHERE `rowid` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ContactRecord contact) {
                statement.bindLong(1, contact.priority);
            }
        };
    }

    /**
     * Returns the JDK's shared, immutable, raw-typed empty list; adding to it throws.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void delete(ContactRecord contact) {
        // Room rejects this blocking call inside a suspending transaction. endTransaction rolls
        // back unless setTransactionSuccessful was reached, so a throwing delete commits nothing.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deletionAdapter.handle(contact);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<List<ContactRecord>> getByName(String to) {
        // Filters on the To column, that is, callsigns. A null argument is bound as NULL, and
        // because "= NULL" is never true in SQL, it yields an empty list.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM contact WHERE [To] = ?", 1);
        if (to == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, to);
        }
        // The LiveData watches only the contact table. Each time it recomputes, the callable
        // re-runs the same bound query on Room's query executor. The false argument means the read
        // is not wrapped in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"contact"}, false, new Callable<List<ContactRecord>>() {
            @Override
            public List<ContactRecord> call() {
                // Each evaluation opens a fresh cursor, and the finally block closes it even if a
                // column lookup throws.
                Cursor cursor = DBUtil.query(database, query, false, null);
                List<ContactRecord> list;
                try {
                    // Columns are located by name once per evaluation; a missing column throws
                    // IllegalArgumentException instead of returning -1.
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowid");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Name");
                    int toIndex = CursorUtil.getColumnIndexOrThrow(cursor, "To");
                    int ccIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Cc");
                    int notesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Notes");
                    // The list is presized to the row count; no matching rows give an empty list,
                    // not null.
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ContactRecord contact = new ContactRecord();
                        // The rowid is read with getInt into priority, the reverse of the bindLong
                        // on insert.
                        contact.priority = cursor.getInt(rowIdIndex);
                        if (cursor.isNull(nameIndex)) {
                            contact.name = null;
                        } else {
                            contact.name = cursor.getString(nameIndex);
                        }
                        if (cursor.isNull(toIndex)) {
                            contact.callsigns = null;
                        } else {
                            contact.callsigns = cursor.getString(toIndex);
                        }
                        if (cursor.isNull(ccIndex)) {
                            contact.addresses = null;
                        } else {
                            contact.addresses = cursor.getString(ccIndex);
                        }
                        if (cursor.isNull(notesIndex)) {
                            contact.notes = null;
                        } else {
                            contact.notes = cursor.getString(notesIndex);
                        }
                        list.add(contact);
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }

            // The pooled query goes back to Room only when this callable is garbage collected,
            // because the LiveData may re-run it any number of times.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public void insert(ContactRecord contact) {
        // Uses the same transaction pattern as delete; the new rowid is not reported back, so a
        // caller that inserted with priority 0 does not learn the assigned id.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(contact);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<List<ContactRecord>> getAll() {
        // Takes no bind arguments; otherwise the mapping matches getByName, over every row in the
        // table.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM contact", 0);
        return database.getInvalidationTracker().createLiveData(new String[]{"contact"}, false, new Callable<List<ContactRecord>>() {
            @Override
            public List<ContactRecord> call() {
                Cursor cursor = DBUtil.query(database, query, false, null);
                List<ContactRecord> list;
                try {
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowid");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Name");
                    int toIndex = CursorUtil.getColumnIndexOrThrow(cursor, "To");
                    int ccIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Cc");
                    int notesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Notes");
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ContactRecord contact = new ContactRecord();
                        contact.priority = cursor.getInt(rowIdIndex);
                        if (cursor.isNull(nameIndex)) {
                            contact.name = null;
                        } else {
                            contact.name = cursor.getString(nameIndex);
                        }
                        if (cursor.isNull(toIndex)) {
                            contact.callsigns = null;
                        } else {
                            contact.callsigns = cursor.getString(toIndex);
                        }
                        if (cursor.isNull(ccIndex)) {
                            contact.addresses = null;
                        } else {
                            contact.addresses = cursor.getString(ccIndex);
                        }
                        if (cursor.isNull(notesIndex)) {
                            contact.notes = null;
                        } else {
                            contact.notes = cursor.getString(notesIndex);
                        }
                        list.add(contact);
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }
}
