/*
 * Implements TagDao against a RoomDatabase, mapping LabeledValue objects to the tag table, whose
 * rowid column holds value and whose Tag column holds label. Writes go through three statement
 * adapters built once in the constructor. Each write, and the single-row lookup, runs in its own
 * transaction that is committed only when no exception escapes before setTransactionSuccessful.
 * getAll instead returns LiveData from the invalidation tracker, which reruns its query when the
 * tag table changes.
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

@SuppressWarnings("unchecked")
public final class TagDaoImpl implements TagDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  public TagDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter(database) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns a value of 0 into NULL, so SQLite assigns the next free rowid. A
        // value of 7 inserts rowid 7, and the insert aborts if that rowid already exists.
        return "INSERT OR ABORT INTO `tag` (`rowid`,`Tag`) VALUES (nullif(?, 0),?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt,
      Object value) {
        bindInsert(stmt, (LabeledValue)value);
      }

      protected void bindInsert(SupportSQLiteStatement stmt,
          LabeledValue value) {
        stmt.bindLong(1,value.value);
        // A null label is bound as SQL NULL instead of passing null to bindString.
        if (value.label == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2,value.label);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter(database) {
      @Override
      protected String createQuery() {
        // Matches on rowid alone, so the record's label plays no part in the delete.
        return "DELETE FROM `tag` WHERE `rowid` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt,
      Object value) {
        bindDelete(stmt, (LabeledValue)value);
      }

      protected void bindDelete(SupportSQLiteStatement stmt,
          LabeledValue value) {
        stmt.bindLong(1,value.value);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
      @Override
      protected String createQuery() {
        // The rowid is bound twice with the same value, so only the label of the row whose rowid
        // equals value changes; if no such row exists, nothing changes.
        return "UPDATE OR ABORT `tag` SET `rowid` = ?,`Tag` = ? WHERE `rowid` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt,
      Object value) {
        bindUpdate(stmt, (LabeledValue)value);
      }

      protected void bindUpdate(SupportSQLiteStatement stmt,
          LabeledValue value) {
        stmt.bindLong(1,value.value);
        if (value.label == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2,value.label);
        }
        stmt.bindLong(3,value.value);
      }
    };
  }

  /**
   * Returns the shared immutable empty list; adding to it throws UnsupportedOperationException.
   */
  public static List emptyList() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public Long insert(LabeledValue record) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the new row's rowid. If the insert aborts, the exception skips
      // setTransactionSuccessful and endTransaction rolls back.
      Long __result = insertAdapter.insertAndReturnId(record);
      database.setTransactionSuccessful();
      return __result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(LabeledValue record) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deleteAdapter.handle(record);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(LabeledValue record) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      updateAdapter.handle(record);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LabeledValue findByTag(String tagValue) {
    // Acquires a pooled statement with one argument slot; it is released in the inner finally.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM tag WHERE Tag = ? LIMIT 1", 1);
    int argIndex = 1;
    // In SQL, "Tag = NULL" is never true, so a null tagValue finds no row and the method returns
    // null.
    if (tagValue == null) {
      statement.bindNull(argIndex);
    } else {
      statement.bindString(argIndex, tagValue);
    }
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      final Cursor cursor = DBUtil.query(database,statement,false,null);
      try {
        // Columns are looked up by name; a missing column throws instead of returning -1.
        final int rowidColumn = CursorUtil.getColumnIndexOrThrow(cursor,"rowid");
        final int tagColumn = CursorUtil.getColumnIndexOrThrow(cursor,"Tag");
        final LabeledValue result;
        // Reads only the first row; an empty result gives null.
        if (cursor.moveToFirst()) {
          result = new LabeledValue();
          final long tmpValue;
          tmpValue = cursor.getLong(rowidColumn);
          result.value = tmpValue;
          final String tmpLabel;
          if (cursor.isNull(tagColumn)) {
            tmpLabel = null;
          } else {
            tmpLabel = cursor.getString(tagColumn);
          }
          result.label = tmpLabel;
        } else {
          result = null;
        }
        database.setTransactionSuccessful();
        return result;
      } finally {
        cursor.close();
        // The cursor is closed before the statement goes back to Room's pool.
        statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData getAll() {
    final String sql = "SELECT * FROM tag ORDER BY tag.Tag";
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql,0);
    // Watches only the "tag" table, and the query runs outside a transaction; the callable reruns
    // whenever that table is invalidated while the LiveData is observed.
    return database.getInvalidationTracker().createLiveData(new String[]{"tag"},false,new Callable() {
      @Override
      public List call() {
        final Cursor cursor = DBUtil.query(database,statement,false,null);
        try {
          final int rowidColumn = CursorUtil.getColumnIndexOrThrow(cursor,"rowid");
          final int tagColumn = CursorUtil.getColumnIndexOrThrow(cursor,"Tag");
          // Sized from the cursor's row count so the list does not need to grow.
          final List cursorList = new ArrayList(cursor.getCount());
          while (cursor.moveToNext()) {
            final LabeledValue item;
            item = new LabeledValue();
            final long tmpvalue;
            tmpvalue = cursor.getLong(rowidColumn);
            item.value = tmpvalue;
            if (cursor.isNull(tagColumn)) {
              item.label = null;
            } else {
              item.label = cursor.getString(tagColumn);
            }
            cursorList.add(item);
          }
          return cursorList;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The one statement is reused by every rerun of the query, so it is released only when the
        // callable itself is finalized.
        statement.release();
      }
    });
  }
}
