/*
 * Room DAO for the tactical table, mapping rows of rowid, Address, Password and Enabled to
 * ItemEntity objects. The constructor builds three reusable statement adapters for insert, delete
 * and update. Each write method wraps its adapter in a transaction that commits only if the
 * adapter returns without throwing. listAll reads the enabled rows once, on the calling thread.
 * getAll returns LiveData over every row, which Room re-queries whenever the table changes; both
 * readers map NULL text to null and Enabled to a boolean.
 */
package com.prisavia.woad;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class TacticalDao implements TacticalAddressDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<ItemEntity> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<ItemEntity> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<ItemEntity> updateAdapter;

    public TacticalDao(RoomDatabase db) {
        this.db = db;
        // With INSERT OR REPLACE, a row whose rowid already exists is replaced instead of
        // rejected.
        insertionAdapter = new EntityInsertionAdapter<ItemEntity>(db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; for
                // example, an entity with id 0 gets the next free rowid, while id 7 writes or
                // replaces row 7.
                return "INSERT OR REPLACE INTO `tactical` (`rowid`,`Address`,`Password`,`Enabled`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ItemEntity value) {
                statement.bindLong(1, value.id);
                String address = value.address;
                if (address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, address);
                }
                String password = value.password;
                if (password == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, password);
                }
                // SQLite has no boolean type, so Enabled is stored as 1 or 0, and the readers map
                // any nonzero value back to true.
                statement.bindLong(4, value.enabled ? 1 : 0);
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<ItemEntity>(db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `tactical` WHERE `rowid` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ItemEntity value) {
                // Only the id is bound, so a row is matched by rowid alone, and an id with no
                // matching row deletes nothing.
                statement.bindLong(1, value.id);
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<ItemEntity>(db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint failure undo this statement and throw.
                return "UPDATE OR ABORT `tactical` SET `rowid` = ?,`Address` = ?,`Password` = ?,`Enabled` = ? WHERE `rowid` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ItemEntity value) {
                // The id is bound twice, as the new rowid (parameter 1) and in the WHERE clause
                // (parameter 5), so the rowid itself never changes.
                statement.bindLong(1, value.id);
                String address = value.address;
                if (address == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, address);
                }
                String password = value.password;
                if (password == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, password);
                }
                statement.bindLong(4, value.enabled ? 1 : 0);
                statement.bindLong(5, value.id);
            }
        };
    }

    public static List emptyList() {
        // This is the shared immutable raw empty list, so adding to it throws
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void update(ItemEntity tactical) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            updateAdapter.handle(tactical);
            db.setTransactionSuccessful();
        } finally {
            // This runs even if handle throws; when setTransactionSuccessful has not run, the
            // update is rolled back.
            db.endTransaction();
        }
    }

    @Override
    public void insert(ItemEntity tactical) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertionAdapter.insert(tactical);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<ItemEntity> listAll() {
        // Only rows with Enabled = 1 are returned, sorted by Address; the 0 means the query takes
        // no bind arguments.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tactical WHERE Enabled = 1 ORDER BY tactical.Address", 0);
        db.assertNotSuspendingTransaction();
        // The query runs on the calling thread; false means it is not wrapped in a transaction,
        // and null means there is no cancellation signal.
        Cursor cursor = DBUtil.query(db, query, false, null);
        List<ItemEntity> list;
        try {
            int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowid");
            int addressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Address");
            int passwordIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Password");
            int enabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Enabled");
            // The list is sized from the row count, so an empty table yields an empty list, never
            // null.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ItemEntity entity = new ItemEntity();
                entity.id = cursor.getLong(rowIdIndex);
                if (cursor.isNull(addressIndex)) {
                    entity.address = null;
                } else {
                    entity.address = cursor.getString(addressIndex);
                }
                if (cursor.isNull(passwordIndex)) {
                    entity.password = null;
                } else {
                    entity.password = cursor.getString(passwordIndex);
                }
                entity.enabled = cursor.getInt(enabledIndex) != 0;
                list.add(entity);
            }
        } finally {
            // The cursor is closed and the query returned to Room's pool even when mapping throws.
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public void delete(ItemEntity tactical) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            deletionAdapter.handle(tactical);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public LiveData<List<ItemEntity>> getAll() {
        // Every row, enabled or not, is sorted by Address, and this one query object is reused for
        // each re-run of the callable.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tactical ORDER BY tactical.Address", 0);
        // Room reruns call() on a background thread while the LiveData is observed, and again
        // whenever the tactical table is invalidated; false means the query does not run in a
        // transaction.
        return db.getInvalidationTracker().createLiveData(new String[]{"tactical"}, false, new Callable<List<ItemEntity>>() {
            @Override
            public List<ItemEntity> call() {
                Cursor cursor = DBUtil.query(db, query, false, null);
                List<ItemEntity> list;
                try {
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowid");
                    int addressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Address");
                    int passwordIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Password");
                    int enabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Enabled");
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ItemEntity entity = new ItemEntity();
                        entity.id = cursor.getLong(rowIdIndex);
                        if (cursor.isNull(addressIndex)) {
                            entity.address = null;
                        } else {
                            entity.address = cursor.getString(addressIndex);
                        }
                        if (cursor.isNull(passwordIndex)) {
                            entity.password = null;
                        } else {
                            entity.password = cursor.getString(passwordIndex);
                        }
                        entity.enabled = cursor.getInt(enabledIndex) != 0;
                        list.add(entity);
                    }
                } finally {
                    // Only the cursor is closed here, because the same query is reused on every
                    // re-run.
                    cursor.close();
                }
                return list;
            }

            @Override
            protected void finalize() {
                // The pooled query is released when the callable object is finalized, not after
                // each run.
                query.release();
            }
        });
    }
}
