/*
 * Maps ChannelEntry objects to rows of the channel table through Room and back, as the
 * ChannelRepository implementation. Writes go through prebuilt adapters and one shared delete
 * statement: saveEntries upserts a batch inside a single transaction, and deleteById removes rows
 * whose DateInserted is below a cutoff. getSnapshot reads once on the calling thread. The other
 * readers return LiveData whose Callable reruns the same bound query when Room's invalidation
 * tracker reports a change to the channel table. Every reader looks up the eighteen column indexes
 * by name and copies each cursor row field by field. Parameters are bound in placeholder order, so
 * any edit to a query's text must keep the binding positions in step.
 */
package com.prisavia.woad;




import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ChannelDaoImpl implements ChannelRepository {
  /**
   * Room database that every adapter, shared statement and query in this class runs against; it
   * also supplies the transactions and the invalidation tracker behind the LiveData readers.
   */
  private final RoomDatabase database;

  /**
   * Writes entries with INSERT OR ABORT, so a row that breaks a constraint of the channel table
   * fails the statement instead of replacing the existing row.
   */
  private final EntityInsertionAdapter<ChannelEntry> insertAdapter;

  /**
   * Writes entries with INSERT OR REPLACE, so an entry that conflicts with an existing row on a
   * unique constraint replaces that row; saveEntries uses this adapter.
   */
  private final EntityInsertionAdapter<ChannelEntry> replaceAdapter;

  /**
   * Deletes the row whose Key equals the entity's key; only the key is bound, so the other fields
   * of the passed entity play no part.
   */
  private final EntityDeletionOrUpdateAdapter<ChannelEntry> deleteAdapter;

  /**
   * Reusable compiled statement for the age-based delete; each acquire() in deleteById must be
   * paired with release() so the next caller can take it again.
   */
  private final SharedSQLiteStatement deleteOlderStatement;

  /**
   * Builds every adapter and shared statement up front against the same database; each one only
   * supplies its SQL and its binding, and Room prepares the statement from createQuery() when it
   * is used.
   */
  public ChannelDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new EntityInsertionAdapter<ChannelEntry>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind positions below: Key is 1, Date 2 from timestamp,
        // DateInserted 3 from created, on through GridSquareSelf 16 from locator, Distance 17 and
        // Bearing 18. Adding or moving a column means renumbering every bind call in both insert
        // binders.
        return "INSERT OR ABORT INTO `channel` (`Key`,`Date`,`DateInserted`,`Callsign`,`BaseCallsign`,`GridSquare`,`Frequency`,`Mode`,`Baud`,`Power`,`Height`,`Gain`,`Direction`,`OperatingHours`,`ServiceCode`,`GridSquareSelf`,`Distance`,`Bearing`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ChannelEntry entity) {
        // Text fields are checked for null and go through bindNull() when null and bindString() otherwise. Numeric
        // fields always go through bindLong(). Keep this split the same in both binders.
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
        statement.bindLong(2, entity.timestamp);
        statement.bindLong(3, entity.created);
        if (entity.callsign == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.callsign);
        }
        if (entity.baseCallsign == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.baseCallsign);
        }
        if (entity.gridSquare == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.gridSquare);
        }
        statement.bindLong(7, entity.frequency);
        statement.bindLong(8, entity.mode);
        statement.bindLong(9, entity.baud);
        statement.bindLong(10, entity.power);
        statement.bindLong(11, entity.height);
        statement.bindLong(12, entity.gain);
        statement.bindLong(13, entity.direction);
        if (entity.operatingHours == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.operatingHours);
        }
        if (entity.serviceCode == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.serviceCode);
        }
        if (entity.locator == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.locator);
        }
        statement.bindLong(17, entity.distance);
        statement.bindLong(18, entity.bearing);
      }
    };
    this.replaceAdapter = new EntityInsertionAdapter<ChannelEntry>(__db) {
      @Override
      protected String createQuery() {
        // Same column list and the same binding as the abort adapter; only the conflict clause
        // differs, so both binders must change together when a column is added.
        return "INSERT OR REPLACE INTO `channel` (`Key`,`Date`,`DateInserted`,`Callsign`,`BaseCallsign`,`GridSquare`,`Frequency`,`Mode`,`Baud`,`Power`,`Height`,`Gain`,`Direction`,`OperatingHours`,`ServiceCode`,`GridSquareSelf`,`Distance`,`Bearing`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ChannelEntry entity) {
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
        statement.bindLong(2, entity.timestamp);
        statement.bindLong(3, entity.created);
        if (entity.callsign == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.callsign);
        }
        if (entity.baseCallsign == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.baseCallsign);
        }
        if (entity.gridSquare == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.gridSquare);
        }
        statement.bindLong(7, entity.frequency);
        statement.bindLong(8, entity.mode);
        statement.bindLong(9, entity.baud);
        statement.bindLong(10, entity.power);
        statement.bindLong(11, entity.height);
        statement.bindLong(12, entity.gain);
        statement.bindLong(13, entity.direction);
        if (entity.operatingHours == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.operatingHours);
        }
        if (entity.serviceCode == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.serviceCode);
        }
        if (entity.locator == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.locator);
        }
        statement.bindLong(17, entity.distance);
        statement.bindLong(18, entity.bearing);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ChannelEntry>(__db) {
      @Override
      protected String createQuery() {
        // Only position 1 is bound; with a null key the comparison Key = NULL is never true in
        // SQL, so nothing is deleted.
        return "DELETE FROM `channel` WHERE `Key` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ChannelEntry entity) {
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
      }
    };
    this.deleteOlderStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict: with a cutoff of 1000, a row with DateInserted 999 is deleted
        // and one with exactly 1000 stays. SQLite identifiers are case-insensitive, so
        // dateInserted names the DateInserted column.
        final String query = "DELETE FROM channel WHERE dateInserted < ?";
        return query;
      }
    };
  }

  /**
   * Returns the shared, untyped Collections.EMPTY_LIST; it is immutable, so any add or remove on
   * the result throws UnsupportedOperationException.
   */
  public static List emptyList() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Upserts the whole list through replaceAdapter inside one transaction, so either all entries
   * are written or none are.
   */
  @Override
  public void saveEntries(final List entries) {
    // Room's guard against running this blocking write while a suspending transaction is open on
    // the database.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      replaceAdapter.insert(entries);
      // Reached only when every insert returned without throwing; without this call,
      // endTransaction in the finally block rolls the batch back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Removes each row whose DateInserted is less than expiration; no key is involved. The delete
   * runs in its own transaction.
   */
  @Override
  public void deleteById(final long expiration) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteOlderStatement.acquire();
    int _argIndex = 1;
    // The outer finally hands the statement from acquire() back to release() whether the delete succeeds or
    // throws.
    _stmt.bindLong(_argIndex, expiration);
    try {
      database.beginTransaction();
      try {
        // executeUpdateDelete returns the number of deleted rows, which is dropped here;
        // setTransactionSuccessful follows only if the delete did not throw, otherwise
        // endTransaction rolls back.
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      deleteOlderStatement.release(_stmt);
    }
  }

  /**
   * Reads the whole channel table synchronously on the calling thread and returns a new list, one
   * ChannelEntry per row; an empty table gives an empty, modifiable ArrayList.
   */
  @Override
  public List<ChannelEntry> getSnapshot() {
    final String query = "SELECT * FROM channel";
    // RoomSQLiteQuery.acquire draws from Room's shared pool of query objects, sized for zero bind
    // arguments because the SQL has no placeholders.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
    database.assertNotSuspendingTransaction();
    // The false flag asks DBUtil for the live cursor rather than a copied one, and null passes no
    // cancellation signal, so the query cannot be cancelled from outside.
    final Cursor cursor = DBUtil.query(database, statement, false, null);
    try {
      // Indexes are looked up by column name once per cursor rather than once per row, and
      // getColumnIndexOrThrow throws if a column is absent. modeIndex holds the position of the
      // Key column and modeIndex_1 that of Mode.
      final int modeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Key");
      final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Date");
      final int dateInsertedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateInserted");
      final int callsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Callsign");
      final int baseCallsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BaseCallsign");
      final int gridSquareIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquare");
      final int frequencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Frequency");
      final int modeIndex_1 = CursorUtil.getColumnIndexOrThrow(cursor, "Mode");
      final int baudIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Baud");
      final int powerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Power");
      final int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Height");
      final int gainIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Gain");
      final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
      final int operatingHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "OperatingHours");
      final int serviceCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ServiceCode");
      final int gridSquareSelfIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquareSelf");
      final int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Distance");
      final int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Bearing");
      // getCount() presizes the list to the row count, so adding the rows never grows the array.
      final List<ChannelEntry> result = new ArrayList<ChannelEntry>(cursor.getCount());
      while (cursor.moveToNext()) {
        final ChannelEntry item = new ChannelEntry();
        // Each text column is tested with isNull before getString, so a SQL NULL maps explicitly
        // to a null field; the numeric columns have no such check.
        if (cursor.isNull(modeIndex)) {
          item.key = null;
        } else {
          item.key = cursor.getString(modeIndex);
        }
        // Date, DateInserted and Frequency are read with getLong and every other numeric column
        // with getInt, matching the columns bound with bindLong() on write.
        item.timestamp = cursor.getLong(timeIndex);
        item.created = cursor.getLong(dateInsertedIndex);
        if (cursor.isNull(callsignIndex)) {
          item.callsign = null;
        } else {
          item.callsign = cursor.getString(callsignIndex);
        }
        if (cursor.isNull(baseCallsignIndex)) {
          item.baseCallsign = null;
        } else {
          item.baseCallsign = cursor.getString(baseCallsignIndex);
        }
        if (cursor.isNull(gridSquareIndex)) {
          item.gridSquare = null;
        } else {
          item.gridSquare = cursor.getString(gridSquareIndex);
        }
        item.frequency = cursor.getLong(frequencyIndex);
        item.mode = cursor.getInt(modeIndex_1);
        item.baud = cursor.getInt(baudIndex);
        item.power = cursor.getInt(powerIndex);
        item.height = cursor.getInt(heightIndex);
        item.gain = cursor.getInt(gainIndex);
        item.direction = cursor.getInt(directionIndex);
        if (cursor.isNull(operatingHoursIndex)) {
          item.operatingHours = null;
        } else {
          item.operatingHours = cursor.getString(operatingHoursIndex);
        }
        if (cursor.isNull(serviceCodeIndex)) {
          item.serviceCode = null;
        } else {
          item.serviceCode = cursor.getString(serviceCodeIndex);
        }
        if (cursor.isNull(gridSquareSelfIndex)) {
          item.locator = null;
        } else {
          item.locator = cursor.getString(gridSquareSelfIndex);
        }
        item.distance = cursor.getInt(distanceIndex);
        item.bearing = cursor.getInt(bearingIndex);
        result.add(item);
      }
      return result;
    } finally {
      // The cursor is closed and release() is called even if building a row throws.
      cursor.close();
      statement.release();
    }
  }

  /**
   * Returns LiveData over rows whose mode is in modeTypes. A list [1, 4] builds mode IN (?,?) and
   * binds 1 at position 1 and 4 at position 2. A null list builds one placeholder bound to NULL,
   * and mode IN (NULL) matches no row, so the LiveData gets an empty list.
   */
  @Override
  public LiveData<List<ChannelEntry>> observeEntries(final List<Integer> modeTypes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM channel WHERE mode IN (");
    final int _inputSize = modeTypes == null ? 1 : modeTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String query = _stringBuilder.toString();
    // This must equal the placeholder count computed above, since the query needs exactly as many
    // bound arguments as it has placeholders.
    final int _argCount = modeTypes == null ? 1 : modeTypes.size();
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, _argCount);
    if (modeTypes == null) {
      statement.bindNull(1);
    } else {
      int _argIndex = 1;
      for (Integer _item : modeTypes) {
        // A null element goes through bindNull() instead of bindLong(), which keeps every later element at its
        // own position.
        if (_item == null) {
          statement.bindNull(_argIndex);
        } else {
          statement.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    // The statement is built and bound once, here, and every call() reuses it. call() closes only
    // its cursor; release() on the statement runs only from finalize.
    return database.getInvalidationTracker().createLiveData(new String[] { "channel" }, false, new Callable<List<ChannelEntry>>() {
      @Override
      public List<ChannelEntry> call() {
        // Each run, whether the first one after the LiveData becomes active or a rerun after Room
        // invalidates the channel table, queries with the one statement bound above, so every run
        // sees the same mode list.
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
          final int modeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Key");
          final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Date");
          final int dateInsertedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateInserted");
          final int callsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Callsign");
          final int baseCallsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BaseCallsign");
          final int gridSquareIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquare");
          final int frequencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Frequency");
          final int modeIndex_1 = CursorUtil.getColumnIndexOrThrow(cursor, "Mode");
          final int baudIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Baud");
          final int powerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Power");
          final int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Height");
          final int gainIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Gain");
          final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
          final int operatingHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "OperatingHours");
          final int serviceCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ServiceCode");
          final int gridSquareSelfIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquareSelf");
          final int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Distance");
          final int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Bearing");
          final List<ChannelEntry> _result = new ArrayList<ChannelEntry>(cursor.getCount());
          // Rows are copied with the same column mapping as getSnapshot; every reader in this
          // class must change together if a column is added or renamed.
          while (cursor.moveToNext()) {
            final ChannelEntry _item_1;
            _item_1 = new ChannelEntry();
            if (cursor.isNull(modeIndex)) {
              _item_1.key = null;
            } else {
              _item_1.key = cursor.getString(modeIndex);
            }
            _item_1.timestamp = cursor.getLong(timeIndex);
            _item_1.created = cursor.getLong(dateInsertedIndex);
            if (cursor.isNull(callsignIndex)) {
              _item_1.callsign = null;
            } else {
              _item_1.callsign = cursor.getString(callsignIndex);
            }
            if (cursor.isNull(baseCallsignIndex)) {
              _item_1.baseCallsign = null;
            } else {
              _item_1.baseCallsign = cursor.getString(baseCallsignIndex);
            }
            if (cursor.isNull(gridSquareIndex)) {
              _item_1.gridSquare = null;
            } else {
              _item_1.gridSquare = cursor.getString(gridSquareIndex);
            }
            _item_1.frequency = cursor.getLong(frequencyIndex);
            _item_1.mode = cursor.getInt(modeIndex_1);
            _item_1.baud = cursor.getInt(baudIndex);
            _item_1.power = cursor.getInt(powerIndex);
            _item_1.height = cursor.getInt(heightIndex);
            _item_1.gain = cursor.getInt(gainIndex);
            _item_1.direction = cursor.getInt(directionIndex);
            if (cursor.isNull(operatingHoursIndex)) {
              _item_1.operatingHours = null;
            } else {
              _item_1.operatingHours = cursor.getString(operatingHoursIndex);
            }
            if (cursor.isNull(serviceCodeIndex)) {
              _item_1.serviceCode = null;
            } else {
              _item_1.serviceCode = cursor.getString(serviceCodeIndex);
            }
            if (cursor.isNull(gridSquareSelfIndex)) {
              _item_1.locator = null;
            } else {
              _item_1.locator = cursor.getString(gridSquareSelfIndex);
            }
            _item_1.distance = cursor.getInt(distanceIndex);
            _item_1.bearing = cursor.getInt(bearingIndex);
            _result.add(_item_1);
          }
          // A new list is built on each run, so observers receive a fresh list rather than one
          // changed in place.
          return _result;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /**
   * Returns LiveData over rows whose mode is in modeTypes, whose baud equals speed, whose distance
   * is at most distance and whose frequency is above 100000. Arguments fill the placeholders in
   * the order they appear in the SQL text.
   */
  @Override
  public LiveData<List<ChannelEntry>> queryPage(final List<Integer> modeTypes, final int speed,
      final int distance) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM channel WHERE mode IN (");
    final int _inputSize = modeTypes == null ? 1 : modeTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND baud = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND distance <= ");
    _stringBuilder.append("?");
    // The frequency bound is written into the SQL as a literal, not bound, so it is the same for
    // every call and adds no argument.
    _stringBuilder.append(" AND frequency > 100000");
    final String query = _stringBuilder.toString();
    // Worked count: modeTypes [2, 5, 7] gives three mode placeholders plus baud and distance, so 5
    // arguments; a null list counts as one placeholder, giving 3.
    final int _argCount = 2 + (modeTypes == null ? 1 : modeTypes.size());
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, _argCount);
    if (modeTypes == null) {
      statement.bindNull(1);
    } else {
      int _argIndex = 1;
      for (Integer _item : modeTypes) {
        if (_item == null) {
          statement.bindNull(_argIndex);
        } else {
          statement.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    // First index after the mode list: with [2, 5, 7] the mode values take positions 1 to 3, so
    // speed binds at 4 and distance at 5; with a null list, speed binds at 2 and distance at 3.
    int _argIndex_1 = 1 + (modeTypes == null ? 1 : modeTypes.size());
    statement.bindLong(_argIndex_1, speed);
    _argIndex_1++;
    statement.bindLong(_argIndex_1, distance);
    // The speed and distance bound above stay fixed for the life of this LiveData; a different
    // filter needs a new queryPage call.
    return database.getInvalidationTracker().createLiveData(new String[] { "channel" }, false, new Callable<List<ChannelEntry>>() {
      @Override
      public List<ChannelEntry> call() {
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
          final int modeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Key");
          final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Date");
          final int dateInsertedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateInserted");
          final int callsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Callsign");
          final int baseCallsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BaseCallsign");
          final int gridSquareIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquare");
          final int frequencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Frequency");
          final int modeIndex_1 = CursorUtil.getColumnIndexOrThrow(cursor, "Mode");
          final int baudIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Baud");
          final int powerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Power");
          final int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Height");
          final int gainIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Gain");
          final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
          final int operatingHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "OperatingHours");
          final int serviceCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ServiceCode");
          final int gridSquareSelfIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquareSelf");
          final int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Distance");
          final int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Bearing");
          final List<ChannelEntry> _result = new ArrayList<ChannelEntry>(cursor.getCount());
          while (cursor.moveToNext()) {
            final ChannelEntry _item_1;
            _item_1 = new ChannelEntry();
            if (cursor.isNull(modeIndex)) {
              _item_1.key = null;
            } else {
              _item_1.key = cursor.getString(modeIndex);
            }
            _item_1.timestamp = cursor.getLong(timeIndex);
            _item_1.created = cursor.getLong(dateInsertedIndex);
            if (cursor.isNull(callsignIndex)) {
              _item_1.callsign = null;
            } else {
              _item_1.callsign = cursor.getString(callsignIndex);
            }
            if (cursor.isNull(baseCallsignIndex)) {
              _item_1.baseCallsign = null;
            } else {
              _item_1.baseCallsign = cursor.getString(baseCallsignIndex);
            }
            if (cursor.isNull(gridSquareIndex)) {
              _item_1.gridSquare = null;
            } else {
              _item_1.gridSquare = cursor.getString(gridSquareIndex);
            }
            _item_1.frequency = cursor.getLong(frequencyIndex);
            _item_1.mode = cursor.getInt(modeIndex_1);
            _item_1.baud = cursor.getInt(baudIndex);
            _item_1.power = cursor.getInt(powerIndex);
            _item_1.height = cursor.getInt(heightIndex);
            _item_1.gain = cursor.getInt(gainIndex);
            _item_1.direction = cursor.getInt(directionIndex);
            if (cursor.isNull(operatingHoursIndex)) {
              _item_1.operatingHours = null;
            } else {
              _item_1.operatingHours = cursor.getString(operatingHoursIndex);
            }
            if (cursor.isNull(serviceCodeIndex)) {
              _item_1.serviceCode = null;
            } else {
              _item_1.serviceCode = cursor.getString(serviceCodeIndex);
            }
            if (cursor.isNull(gridSquareSelfIndex)) {
              _item_1.locator = null;
            } else {
              _item_1.locator = cursor.getString(gridSquareSelfIndex);
            }
            _item_1.distance = cursor.getInt(distanceIndex);
            _item_1.bearing = cursor.getInt(bearingIndex);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /**
   * Returns LiveData holding one entry whose mode, callsign and frequency equal the arguments, or
   * null when no row matches. The baseCallsign argument is compared against the Callsign column,
   * not BaseCallsign.
   */
  @Override
  public LiveData<ChannelEntry> queryFiltered(final int modeType, final String baseCallsign,
      final long frequency) {
    final String query = "SELECT * FROM channel WHERE mode = ? AND callsign = ? AND frequency = ?";
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 3);
    int _argIndex = 1;
    statement.bindLong(_argIndex, modeType);
    _argIndex = 2;
    // A null baseCallsign goes through bindNull() at position 2, so frequency still binds at 3.
    if (baseCallsign == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindString(_argIndex, baseCallsign);
    }
    _argIndex = 3;
    statement.bindLong(_argIndex, frequency);
    // Same reuse of one bound statement as the list queries, but call() yields a single entry
    // instead of a list.
    return database.getInvalidationTracker().createLiveData(new String[] { "channel" }, false, new Callable<ChannelEntry>() {
      @Override
      public ChannelEntry call() {
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
          final int modeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Key");
          final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Date");
          final int dateInsertedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateInserted");
          final int callsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Callsign");
          final int baseCallsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BaseCallsign");
          final int gridSquareIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquare");
          final int frequencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Frequency");
          final int modeIndex_1 = CursorUtil.getColumnIndexOrThrow(cursor, "Mode");
          final int baudIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Baud");
          final int powerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Power");
          final int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Height");
          final int gainIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Gain");
          final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
          final int operatingHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "OperatingHours");
          final int serviceCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ServiceCode");
          final int gridSquareSelfIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquareSelf");
          final int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Distance");
          final int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Bearing");
          final ChannelEntry _result;
          // moveToFirst reads only the first matching row. If several rows share mode, callsign
          // and frequency, the rest are ignored, and which one comes first is up to SQLite because
          // the query has no ORDER BY.
          if (cursor.moveToFirst()) {
            _result = new ChannelEntry();
            if (cursor.isNull(modeIndex)) {
              _result.key = null;
            } else {
              _result.key = cursor.getString(modeIndex);
            }
            _result.timestamp = cursor.getLong(timeIndex);
            _result.created = cursor.getLong(dateInsertedIndex);
            if (cursor.isNull(callsignIndex)) {
              _result.callsign = null;
            } else {
              _result.callsign = cursor.getString(callsignIndex);
            }
            if (cursor.isNull(baseCallsignIndex)) {
              _result.baseCallsign = null;
            } else {
              _result.baseCallsign = cursor.getString(baseCallsignIndex);
            }
            if (cursor.isNull(gridSquareIndex)) {
              _result.gridSquare = null;
            } else {
              _result.gridSquare = cursor.getString(gridSquareIndex);
            }
            _result.frequency = cursor.getLong(frequencyIndex);
            _result.mode = cursor.getInt(modeIndex_1);
            _result.baud = cursor.getInt(baudIndex);
            _result.power = cursor.getInt(powerIndex);
            _result.height = cursor.getInt(heightIndex);
            _result.gain = cursor.getInt(gainIndex);
            _result.direction = cursor.getInt(directionIndex);
            if (cursor.isNull(operatingHoursIndex)) {
              _result.operatingHours = null;
            } else {
              _result.operatingHours = cursor.getString(operatingHoursIndex);
            }
            if (cursor.isNull(serviceCodeIndex)) {
              _result.serviceCode = null;
            } else {
              _result.serviceCode = cursor.getString(serviceCodeIndex);
            }
            if (cursor.isNull(gridSquareSelfIndex)) {
              _result.locator = null;
            } else {
              _result.locator = cursor.getString(gridSquareSelfIndex);
            }
            _result.distance = cursor.getInt(distanceIndex);
            _result.bearing = cursor.getInt(bearingIndex);
          } else {
            // With no matching row the LiveData is given null, so observers must handle a null
            // value; this is also the result for a null baseCallsign, because callsign = NULL is
            // never true.
            _result = null;
          }
          return _result;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /**
   * Returns LiveData over the entire channel table with no filter. It is the observable
   * counterpart of getSnapshot and reruns after Room reports a change to channel while it is
   * observed.
   */
  @Override
  public LiveData<List<ChannelEntry>> getAll() {
    final String query = "SELECT * FROM channel";
    // No placeholders, so nothing is bound; the pooled query object is still returned to the pool,
    // from finalize.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
    return database.getInvalidationTracker().createLiveData(new String[] { "channel" }, false, new Callable<List<ChannelEntry>>() {
      @Override
      public List<ChannelEntry> call() {
        final Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
          final int modeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Key");
          final int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Date");
          final int dateInsertedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateInserted");
          final int callsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Callsign");
          final int baseCallsignIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BaseCallsign");
          final int gridSquareIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquare");
          final int frequencyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Frequency");
          final int modeIndex_1 = CursorUtil.getColumnIndexOrThrow(cursor, "Mode");
          final int baudIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Baud");
          final int powerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Power");
          final int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Height");
          final int gainIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Gain");
          final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Direction");
          final int operatingHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "OperatingHours");
          final int serviceCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ServiceCode");
          final int gridSquareSelfIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GridSquareSelf");
          final int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Distance");
          final int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Bearing");
          final List<ChannelEntry> _result = new ArrayList<ChannelEntry>(cursor.getCount());
          while (cursor.moveToNext()) {
            final ChannelEntry _item;
            _item = new ChannelEntry();
            if (cursor.isNull(modeIndex)) {
              _item.key = null;
            } else {
              _item.key = cursor.getString(modeIndex);
            }
            _item.timestamp = cursor.getLong(timeIndex);
            _item.created = cursor.getLong(dateInsertedIndex);
            if (cursor.isNull(callsignIndex)) {
              _item.callsign = null;
            } else {
              _item.callsign = cursor.getString(callsignIndex);
            }
            if (cursor.isNull(baseCallsignIndex)) {
              _item.baseCallsign = null;
            } else {
              _item.baseCallsign = cursor.getString(baseCallsignIndex);
            }
            if (cursor.isNull(gridSquareIndex)) {
              _item.gridSquare = null;
            } else {
              _item.gridSquare = cursor.getString(gridSquareIndex);
            }
            _item.frequency = cursor.getLong(frequencyIndex);
            _item.mode = cursor.getInt(modeIndex_1);
            _item.baud = cursor.getInt(baudIndex);
            _item.power = cursor.getInt(powerIndex);
            _item.height = cursor.getInt(heightIndex);
            _item.gain = cursor.getInt(gainIndex);
            _item.direction = cursor.getInt(directionIndex);
            if (cursor.isNull(operatingHoursIndex)) {
              _item.operatingHours = null;
            } else {
              _item.operatingHours = cursor.getString(operatingHoursIndex);
            }
            if (cursor.isNull(serviceCodeIndex)) {
              _item.serviceCode = null;
            } else {
              _item.serviceCode = cursor.getString(serviceCodeIndex);
            }
            if (cursor.isNull(gridSquareSelfIndex)) {
              _item.locator = null;
            } else {
              _item.locator = cursor.getString(gridSquareSelfIndex);
            }
            _item.distance = cursor.getInt(distanceIndex);
            _item.bearing = cursor.getInt(bearingIndex);
            _result.add(_item);
          }
          // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
          return _result;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query object once the Callable is garbage collected; until then every
        // rerun of call() needs it, so it cannot be released in call()'s finally block.
        statement.release();
      }
    });
  }
}
