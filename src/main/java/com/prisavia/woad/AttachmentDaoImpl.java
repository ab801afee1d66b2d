/*
 * Stores and reads rows of the Room table attachment, whose links to messages live in
 * message_attachmententry_join. idOf inserts one entry inside a transaction and returns its row
 * id. liveItems and itemById hand back LiveData, and the invalidation tracker re-runs their
 * queries whenever a listed table changes. reload deletes every attachment that no join row refers
 * to. On both the insert and the read paths, the columns Folder, Name, Size and Hash map to the
 * entry fields uuid, fileName, fileSize and contentType.
 */
package com.prisavia.woad;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AttachmentDaoImpl implements AttachmentDao {
  // Every write first asserts it is not inside a suspending transaction, then wraps its statement
  // in a transaction on this database.
  private final RoomDatabase database;

  // INSERT OR ABORT makes a constraint conflict abort the statement and throw, rather than replace
  // the existing row.
  private final EntityInsertionAdapter<AttachmentEntry> insertAdapter;

  private final SharedSQLiteStatement deleteOrphansStatement;

  public AttachmentDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<AttachmentEntry>(database) {
      @Override
      protected String createQuery() {
        // nullif turns a rowId of 0 into NULL, so SQLite assigns a fresh id. An entry with rowId 0
        // gets the next free id, while rowId 7 is written as 7.
        return "INSERT OR ABORT INTO `attachment` (`attachmentRowId`,`Folder`,`Name`,`Size`,`Hash`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AttachmentEntry entity) {
        // Bind positions follow the column list: 1 rowId, 2 uuid, 3 fileName, 4 fileSize, 5
        // contentType. Strings are null-checked and go through bindNull.
        statement.bindLong(1, entity.rowId);
        if (entity.uuid == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.uuid);
        }
        if (entity.fileName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.fileName);
        }
        statement.bindLong(4, entity.fileSize);
        if (entity.contentType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.contentType);
        }
      }
    };
    // One compiled delete is reused across reload calls; every acquire must be paired with a
    // release.
    this.deleteOrphansStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // An orphan is an attachment whose attachmentRowId appears in no join row.
        final String _query = "DELETE FROM attachment WHERE attachmentRowId NOT IN (SELECT attachmentRowId FROM message_attachmententry_join)";
        return _query;
      }
    };
  }

  @Override
  public Long idOf(final AttachmentEntry entry) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // insertAndReturnId yields the row id SQLite stored. Committing happens only if this returns
      // without throwing.
      final Long _result = this.insertAdapter.insertAndReturnId(entry);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public LiveData<List<AttachmentEntry>> liveItems() {
    // Uses the same orphan predicate as the delete in reload, so this list shows exactly the rows
    // reload would remove.
    final String _sql = "SELECT * FROM attachment WHERE attachmentRowId NOT IN (SELECT attachmentRowId FROM message_attachmententry_join)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A change to either listed table re-runs the callable; false means the query is not run
    // inside a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"attachment",
        "message_attachmententry_join"}, false, new Callable<List<AttachmentEntry>>() {
      @Override
      public List<AttachmentEntry> call() {
        // The same bound statement is queried anew on every refresh, and the cursor is closed in
        // finally even when a column lookup throws.
        final Cursor _cursor = DBUtil.query(AttachmentDaoImpl.this.database, _statement, false, null);
        try {
          // getColumnIndexOrThrow fails fast if the result lacks a mapped column; indices are
          // looked up once per query, not per row.
          final int _cursorIndexOfAttachmentRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRowId");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
          final List<AttachmentEntry> _result = new ArrayList<AttachmentEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttachmentEntry _item;
            _item = new AttachmentEntry();
            _item.rowId = _cursor.getLong(_cursorIndexOfAttachmentRowId);
            if (_cursor.isNull(_cursorIndexOfFolder)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfFolder);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfName);
            }
            // getLong reads a NULL Size as 0.
            _item.fileSize = _cursor.getLong(_cursorIndexOfSize);
            if (_cursor.isNull(_cursorIndexOfHash)) {
              _item.contentType = null;
            } else {
              _item.contentType = _cursor.getString(_cursorIndexOfHash);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is shared by every refresh, so it can only go back to the pool once the
        // callable itself is collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<AttachmentEntry>> itemById(final long messageRowId) {
    // Each join row linking an attachment to the given message yields one result row.
    final String _sql = "SELECT att.* FROM attachment att JOIN message_attachmententry_join msg_att ON att.rowid = msg_att.attachmentRowId JOIN message msg ON msg_att.messageRowId = msg.messageRowId WHERE msg.rowid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once here and reused on every refresh, so the LiveData always tracks the same message.
    _statement.bindLong(_argIndex, messageRowId);
    // Three tables are watched because a change in any part of the join can alter the result.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"attachment",
        "message_attachmententry_join","message"}, false, new Callable<List<AttachmentEntry>>() {
      @Override
      public List<AttachmentEntry> call() {
        final Cursor _cursor = DBUtil.query(AttachmentDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfAttachmentRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRowId");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
          final List<AttachmentEntry> _result = new ArrayList<AttachmentEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttachmentEntry _item;
            _item = new AttachmentEntry();
            _item.rowId = _cursor.getLong(_cursorIndexOfAttachmentRowId);
            if (_cursor.isNull(_cursorIndexOfFolder)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfFolder);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfName);
            }
            _item.fileSize = _cursor.getLong(_cursorIndexOfSize);
            if (_cursor.isNull(_cursorIndexOfHash)) {
              _item.contentType = null;
            } else {
              _item.contentType = _cursor.getString(_cursorIndexOfHash);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void reload() {
    this.database.assertNotSuspendingTransaction();
    // The outer finally releases the statement even if the transaction throws.
    final SupportSQLiteStatement _stmt = this.deleteOrphansStatement.acquire();
    try {
      this.database.beginTransaction();
      try {
        // The count of deleted rows is discarded.
        _stmt.executeUpdateDelete();
        this.database.setTransactionSuccessful();
      } finally {
        this.database.endTransaction();
      }
    } finally {
      this.deleteOrphansStatement.release(_stmt);
    }
  }

  // Returns the shared immutable empty list, so adding to it throws UnsupportedOperationException.
  public static List<Class<?>> emptyList() {
    return Collections.emptyList();
  }
}
