package com.prisavia.woad;

import V.j_2;
import V.u_2;
import V.z_2;

import X.f_2;

import Z.k_2;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class LogDaoImpl implements LogDao {
  private final V.r_2 __db;

  private final j_2<LogMessage> __insertionAdapterOfLogMessage;

  private final z_2 __preparedStmtOfDeleteById;

  private final z_2 __preparedStmtOfClear;

  public LogDaoImpl(V.r_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogMessage = new j_2<LogMessage>(__db) {
      @Override
      protected String e() {
        // nullif turns a code of 0 into NULL, so SQLite assigns a new rowid. Any other code is
        // used as the rowid, and INSERT OR ABORT fails when that rowid already exists.
        return "INSERT OR ABORT INTO `log` (`rowid`,`Message`,`Date`,`Level`,`Session`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void i(k_2 statement, LogMessage entity) {
        bindValues(statement, entity);
      }

      // Bind indexes follow the column list: 1 rowid, 2 Message, 3 Date, 4 Level, 5 Session. Null
      // fields are bound as SQL NULL.
      protected void bindValues(k_2 statement, LogMessage entity) {
        statement.x(1, entity.code);
        if (entity.text == null) {
          statement.o(2);
        } else {
          statement.h(2, entity.text);
        }
        final Long _tmp = DatabaseConverters.dateToLong(entity.timestamp);
        if (_tmp == null) {
          statement.o(3);
        } else {
          statement.x(3, _tmp);
        }
        final Short _tmp_1 = DatabaseConverters.severityToShort(entity.severity);
        if (_tmp_1 == null) {
          statement.o(4);
        } else {
          statement.x(4, _tmp_1);
        }
        if (entity.detail == null) {
          statement.o(5);
        } else {
          statement.h(5, entity.detail);
        }
      }
    };
    this.__preparedStmtOfDeleteById = new z_2(__db) {
      @Override
      public String e() {
        // The comparison is strict: a row dated exactly at the argument is kept. A NULL argument
        // matches no rows.
        final String _query = "DELETE FROM log WHERE Date < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new z_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM log";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LogMessage message) {
    this.__db.d();
    this.__db.e();
    try {
      this.__insertionAdapterOfLogMessage.k(message);
      this.__db.C();
    } finally {
      this.__db.i();
    }
  }

  @Override
  public void deleteById(final Long date) {
    this.__db.d();
    final k_2 _stmt = this.__preparedStmtOfDeleteById.b();
    if (date == null) {
      _stmt.o(1);
    } else {
      _stmt.x(1, date);
    }
    try {
      this.__db.e();
      try {
        _stmt.j();
        this.__db.C();
      } finally {
        this.__db.i();
      }
    } finally {
      // The statement is handed back in finally, even when execution throws.
      this.__preparedStmtOfDeleteById.h(_stmt);
    }
  }

  @Override
  public void clear() {
    this.__db.d();
    final k_2 _stmt = this.__preparedStmtOfClear.b();
    try {
      this.__db.e();
      try {
        _stmt.j();
        this.__db.C();
      } finally {
        this.__db.i();
      }
    } finally {
      this.__preparedStmtOfClear.h(_stmt);
    }
  }

  @Override
  public LiveData<List<LogMessage>> query(final Short[] severity) {
    final StringBuilder _stringBuilder = f_2.b();
    _stringBuilder.append("SELECT * FROM log WHERE Level in (");
    // A null array still produces one argument, bound to NULL. "Level in (NULL)" matches no rows.
    final int _inputSize = (severity == null) ? 1 : severity.length;
    f_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY date");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final u_2 _statement = u_2.e(_sql, _argCount);
    int _argIndex = 1;
    if (severity == null) {
      _statement.o(_argIndex);
    } else {
      // Each element is bound at the next index starting from 1. For example, three levels bind
      // indexes 1, 2 and 3.
      for (Short _item : severity) {
        if (_item == null) {
          _statement.o(_argIndex);
        } else {
          _statement.x(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    return this.__db.l().e(new String[]{"log"}, false, new Callable<List<LogMessage>>() {
      @Override
      public List<LogMessage> call() {
        // The same _statement serves every call. Only the cursor is closed here; the statement is
        // next used in finalize.
        final Cursor _cursor = X.b_2.b(LogDaoImpl.this.__db, _statement, false, null);
        try {
          final int _cursorIndexOfRowid = X.a_2.e(_cursor, "rowid");
          final int _cursorIndexOfText = X.a_2.e(_cursor, "Message");
          final int _cursorIndexOfTimestamp = X.a_2.e(_cursor, "Date");
          final int _cursorIndexOfSeverity = X.a_2.e(_cursor, "Level");
          final int _cursorIndexOfDetail = X.a_2.e(_cursor, "Session");
          // Sized to the row count so the list never grows while filling.
          final List<LogMessage> _result = new ArrayList<LogMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogMessage _item_1;
            _item_1 = new LogMessage();
            final int _tmpCode;
            // The rowid becomes code, which insert binds back to column 1 as the row's identity.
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
            // A NULL Date column is passed to the converter as null.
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
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.n();
      }
    });
  }

  public static List<Class<?>> emptyList() {
    return Collections.emptyList();
  }
}
