/*
 * Implements LogDao on a Room database, mapping the log table's rowid, Message, Date, Level and
 * Session columns to a LogMessage's code, text, timestamp, severity and detail. The constructor
 * builds an insertion adapter and two shared delete statements that are reused across calls. Each
 * write runs in its own transaction, committed only if setTransactionSuccessful is reached. query
 * builds an IN clause sized to the requested severities and returns LiveData that reruns the
 * select whenever the log table changes.
 */
package com.prisavia.woad;




import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class LogDaoImpl implements LogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogMessage> __insertionAdapterOfLogMessage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public LogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogMessage = new EntityInsertionAdapter<LogMessage>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns a code of 0 into NULL, so SQLite assigns a fresh rowid. A nonzero code is
        // stored as the rowid itself, and OR ABORT makes a duplicate rowid fail with a constraint
        // error rather than replace the row.
        return "INSERT OR ABORT INTO `log` (`rowid`,`Message`,`Date`,`Level`,`Session`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, LogMessage entity) {
        bindValues(statement, entity);
      }

      // Bind indexes follow the insert's column list: 1 code, 2 text, 3 timestamp via dateToLong,
      // 4 severity via severityToShort, 5 detail. A null value or converter result binds SQL NULL.
      protected void bindValues(SupportSQLiteStatement statement, LogMessage entity) {
        statement.bindLong(1, entity.code);
        if (entity.text == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.text);
        }
        final Long _tmp = DatabaseConverters.dateToLong(entity.timestamp);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Short _tmp_1 = DatabaseConverters.severityToShort(entity.severity);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        if (entity.detail == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.detail);
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose Date is strictly earlier than the bound value: a cutoff of 1000
        // deletes rows dated 999 or less and keeps one dated 1000.
        final String _query = "DELETE FROM log WHERE Date < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LogMessage message) {
    // If the insert throws, the transaction ends without being marked successful, so it is rolled
    // back.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfLogMessage.insert(message);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteById(final Long date) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    // A null date binds SQL NULL, and Date < NULL is never true, so the call deletes nothing.
    if (date == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, date);
    }
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      // Releasing in the outer finally returns the shared statement for reuse even when the delete
      // throws.
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<LogMessage>> query(final Short[] severity) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM log WHERE Level in (");
    // A null array still yields one placeholder bound to NULL, and Level in (NULL) matches no row,
    // so an empty list is delivered. For {1, 3} the SQL reads "in (?,?) ORDER BY date" with 1 and
    // 3 bound in order. A null element likewise matches nothing.
    final int _inputSize = (severity == null) ? 1 : severity.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY date");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (severity == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (Short _item : severity) {
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    // While observed, Room reruns call() whenever the log table is reported changed; false means
    // the select does not run inside a transaction.
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"log"}, false, new Callable<List<LogMessage>>() {
      @Override
      public List<LogMessage> call() {
        // The same bound statement runs on every rerun, which is why it is released in finalize
        // rather than after one query.
        final Cursor _cursor = DBUtil.query(LogDaoImpl.this.__db, _statement, false, null);
        try {
          final int _cursorIndexOfRowid = CursorUtil.getColumnIndexOrThrow(_cursor, "rowid");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "Level");
          final int _cursorIndexOfDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "Session");
          // Each cursor row becomes a new LogMessage, with rowid read as an int and NULL columns
          // handed to the converters as null.
          final List<LogMessage> _result = new ArrayList<LogMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogMessage _item_1;
            _item_1 = new LogMessage();
            final int _tmpCode;
            _tmpCode = _cursor.getInt(_cursorIndexOfRowid);
            _item_1.code = _tmpCode;
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            _item_1.text = _tmpText;
            final Date _tmpTimestamp;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = DatabaseConverters.longToDate(_tmp);
            _item_1.timestamp = _tmpTimestamp;
            final SeverityLevel _tmpSeverity;
            final Short _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSeverity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getShort(_cursorIndexOfSeverity);
            }
            _tmpSeverity = DatabaseConverters.shortToSeverity(_tmp_1);
            _item_1.severity = _tmpSeverity;
            final String _tmpDetail;
            if (_cursor.isNull(_cursorIndexOfDetail)) {
              _tmpDetail = null;
            } else {
              _tmpDetail = _cursor.getString(_cursorIndexOfDetail);
            }
            _item_1.detail = _tmpDetail;
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The cursor is closed even when a column lookup throws because a named column is
          // missing from the result.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  public static List<Class<?>> emptyList() {
    return Collections.emptyList();
  }
}
