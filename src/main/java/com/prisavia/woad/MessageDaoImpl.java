/*
 * Implements the message data-access interface on top of Room and SQLite. The constructor builds
 * the insert, update and delete adapters and one shared flag statement, and the write methods
 * reuse them. Read methods bind a query, turn cursor rows into Message objects and, in several
 * cases, attach AttachmentEntry lists loaded through the `message_attachmententry_join` table.
 * Those attachment reads keep a fixed order inside one transaction: collect row ids into a
 * LongSparseArray of empty lists, rewind, fill the lists with fillAttachments, then build the
 * results. Observing methods return LiveData whose callable re-runs one bound statement whenever
 * the named tables change.
 */
package com.prisavia.woad;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Room DAO implementation whose public methods each wrap their SQL work in guards and transactions
 * on the single RoomDatabase passed to the constructor.
 */
public final class MessageDaoImpl implements MessageDao {
   /**
    * Every query, compiled statement, transaction and invalidation tracker used by this class
    * comes from this one database instance.
    */
   private final RoomDatabase database;
   /**
    * Insert adapter with the OR ABORT conflict strategy, used by insert(); a constraint conflict
    * raises an error and undoes that statement's changes.
    */
   private final EntityInsertionAdapter<Message> insertAbortAdapter;
   /**
    * Insert adapter with the OR IGNORE strategy: a row that would break a constraint is skipped
    * and the existing row stays as it was.
    */
   private final EntityInsertionAdapter<Message> insertIgnoreAdapter;
   /**
    * Insert adapter with the OR REPLACE strategy: SQLite removes any row that conflicts on a
    * unique key and then inserts the new one.
    */
   private final EntityInsertionAdapter<Message> insertReplaceAdapter;
   /**
    * Delete adapter that matches rows only by messageRowId, taken from the entity's
    * sequenceNumber.
    */
   private final EntityDeletionOrUpdateAdapter<Message> deleteAdapter;
   /**
    * Full-row update adapter with the OR IGNORE strategy: an update that would break a constraint
    * is skipped for that row.
    */
   private final EntityDeletionOrUpdateAdapter<Message> updateIgnoreAdapter;
   /**
    * Full-row update adapter with the OR ABORT strategy, used by update(); a constraint conflict
    * raises an error instead of being skipped.
    */
   private final EntityDeletionOrUpdateAdapter<Message> updateAbortAdapter;
   /**
    * Shared statement that ORs bits into Flags for rows with a given MessageId; updateFlags
    * acquires it and must release it after every use.
    */
   private final SharedSQLiteStatement updateFlagsStatement;

   /**
    * Wires each adapter to its SQL text through createQuery overrides that the Room base classes
    * call. The bind methods must keep their parameter positions in the same order as the column
    * lists in that SQL.
    */
   public MessageDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertAbortAdapter = new EntityInsertionAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // The column list fixes the parameter positions used by bind below. nullif(?, 0) turns
            // a bound 0 into NULL, so a sequenceNumber of 0 is written as NULL while 42 is written
            // as 42.
            return "INSERT OR ABORT INTO `message` (`messageRowId`,`Callsign`,`Date`,`From`,`To`,`ReplyTo`,`Subject`,`Cc`,`X-Acknowledge`,`X-Cancel`,`X-Source`,`MessageId`,`Message`,`OriginalMessageId`,`SeqNum`,`Folder`,`Size`,`Flags`,`Latitude`,`Longitude`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // Position 1 feeds the nullif(?, 0) slot for messageRowId; the primitive
            // sequenceNumber is always bound, and the SQL itself turns 0 into NULL.
            statement.bindLong(1, entity.sequenceNumber);
            // Each nullable String field is checked so that a Java null becomes SQL NULL through
            // bindNull rather than reaching bindString; the same pattern repeats for every text
            // column below.
            if (entity.localId == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.localId);
            }

            // Date goes through DatabaseConverters.dateToLong; a null result, for example from a
            // null date, is stored as NULL in the Date column.
            Long _tmp = DatabaseConverters.dateToLong(entity.date);
            if (_tmp == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, _tmp);
            }

            if (entity.from == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.from);
            }

            if (entity.to == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.to);
            }

            if (entity.route == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.route);
            }

            if (entity.subject == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.subject);
            }

            if (entity.cc == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.cc);
            }

            if (entity.acknowledgement == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.acknowledgement);
            }

            if (entity.origin == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.origin);
            }

            if (entity.fromType == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.fromType);
            }

            if (entity.messageId == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.messageId);
            }

            if (entity.body == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.body);
            }

            if (entity.bulletin == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.bulletin);
            }

            // Position 15 is the SeqNum column and receives attempts; as a primitive it is bound
            // directly with no null check.
            statement.bindLong(15, entity.attempts);
            if (entity.mailbox == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.mailbox);
            }

            // Size, Flags, Latitude and Longitude come from primitive fields, so they are never
            // NULL on insert; Size gets length.
            statement.bindLong(17, entity.length);
            statement.bindLong(18, entity.flags);
            statement.bindDouble(19, entity.latitude);
            statement.bindDouble(20, entity.longitude);
         }
      };
      this.insertIgnoreAdapter = new EntityInsertionAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // Same column list and placeholders as the abort adapter; only the conflict clause
            // differs, so the bind body below must stay identical to it.
            return "INSERT OR IGNORE INTO `message` (`messageRowId`,`Callsign`,`Date`,`From`,`To`,`ReplyTo`,`Subject`,`Cc`,`X-Acknowledge`,`X-Cancel`,`X-Source`,`MessageId`,`Message`,`OriginalMessageId`,`SeqNum`,`Folder`,`Size`,`Flags`,`Latitude`,`Longitude`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // Binding layout matches the OR ABORT adapter position for position; a change to one
            // column list needs the same change in every adapter.
            statement.bindLong(1, entity.sequenceNumber);
            if (entity.localId == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.localId);
            }

            Long _tmp = DatabaseConverters.dateToLong(entity.date);
            if (_tmp == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, _tmp);
            }

            if (entity.from == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.from);
            }

            if (entity.to == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.to);
            }

            if (entity.route == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.route);
            }

            if (entity.subject == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.subject);
            }

            if (entity.cc == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.cc);
            }

            if (entity.acknowledgement == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.acknowledgement);
            }

            if (entity.origin == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.origin);
            }

            if (entity.fromType == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.fromType);
            }

            if (entity.messageId == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.messageId);
            }

            if (entity.body == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.body);
            }

            if (entity.bulletin == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.bulletin);
            }

            statement.bindLong(15, entity.attempts);
            if (entity.mailbox == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.mailbox);
            }

            statement.bindLong(17, entity.length);
            statement.bindLong(18, entity.flags);
            statement.bindDouble(19, entity.latitude);
            statement.bindDouble(20, entity.longitude);
         }
      };
      this.insertReplaceAdapter = new EntityInsertionAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // OR REPLACE variant: when the bound row id or another unique key already exists,
            // SQLite deletes the old row before inserting this one.
            return "INSERT OR REPLACE INTO `message` (`messageRowId`,`Callsign`,`Date`,`From`,`To`,`ReplyTo`,`Subject`,`Cc`,`X-Acknowledge`,`X-Cancel`,`X-Source`,`MessageId`,`Message`,`OriginalMessageId`,`SeqNum`,`Folder`,`Size`,`Flags`,`Latitude`,`Longitude`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // Position 1 again goes through nullif, so a zero sequenceNumber inserts a fresh row
            // rather than replacing row 0.
            statement.bindLong(1, entity.sequenceNumber);
            if (entity.localId == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.localId);
            }

            Long _tmp = DatabaseConverters.dateToLong(entity.date);
            if (_tmp == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, _tmp);
            }

            if (entity.from == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.from);
            }

            if (entity.to == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.to);
            }

            if (entity.route == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.route);
            }

            if (entity.subject == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.subject);
            }

            if (entity.cc == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.cc);
            }

            if (entity.acknowledgement == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.acknowledgement);
            }

            if (entity.origin == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.origin);
            }

            if (entity.fromType == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.fromType);
            }

            if (entity.messageId == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.messageId);
            }

            if (entity.body == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.body);
            }

            if (entity.bulletin == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.bulletin);
            }

            statement.bindLong(15, entity.attempts);
            if (entity.mailbox == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.mailbox);
            }

            statement.bindLong(17, entity.length);
            statement.bindLong(18, entity.flags);
            statement.bindDouble(19, entity.latitude);
            statement.bindDouble(20, entity.longitude);
         }
      };
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // Deletes at most one row, the one whose messageRowId equals the bound value.
            return "DELETE FROM `message` WHERE `messageRowId` = ?";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // Only sequenceNumber is read from the entity; a value with no matching row deletes
            // nothing and raises no error.
            statement.bindLong(1, entity.sequenceNumber);
         }
      };
      this.updateIgnoreAdapter = new EntityDeletionOrUpdateAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // Sets all twenty columns, including messageRowId, and then matches the row by its row
            // id in a 21st parameter.
            return "UPDATE OR IGNORE `message` SET `messageRowId` = ?,`Callsign` = ?,`Date` = ?,`From` = ?,`To` = ?,`ReplyTo` = ?,`Subject` = ?,`Cc` = ?,`X-Acknowledge` = ?,`X-Cancel` = ?,`X-Source` = ?,`MessageId` = ?,`Message` = ?,`OriginalMessageId` = ?,`SeqNum` = ?,`Folder` = ?,`Size` = ?,`Flags` = ?,`Latitude` = ?,`Longitude` = ? WHERE `messageRowId` = ?";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // Positions 1 to 20 follow the same order as the insert adapters; messageRowId has no
            // nullif here, so 0 is written as 0.
            statement.bindLong(1, entity.sequenceNumber);
            if (entity.localId == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.localId);
            }

            Long _tmp = DatabaseConverters.dateToLong(entity.date);
            if (_tmp == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, _tmp);
            }

            if (entity.from == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.from);
            }

            if (entity.to == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.to);
            }

            if (entity.route == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.route);
            }

            if (entity.subject == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.subject);
            }

            if (entity.cc == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.cc);
            }

            if (entity.acknowledgement == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.acknowledgement);
            }

            if (entity.origin == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.origin);
            }

            if (entity.fromType == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.fromType);
            }

            if (entity.messageId == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.messageId);
            }

            if (entity.body == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.body);
            }

            if (entity.bulletin == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.bulletin);
            }

            statement.bindLong(15, entity.attempts);
            if (entity.mailbox == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.mailbox);
            }

            statement.bindLong(17, entity.length);
            statement.bindLong(18, entity.flags);
            statement.bindDouble(19, entity.latitude);
            statement.bindDouble(20, entity.longitude);
            // Position 21 is the WHERE key. Position 1 is set from the same field, so the row id
            // written back equals the one matched and the row keeps its id.
            statement.bindLong(21, entity.sequenceNumber);
         }
      };
      this.updateAbortAdapter = new EntityDeletionOrUpdateAdapter<Message>(__db) {
         @Override
         protected String createQuery() {
            // OR ABORT variant of the full-row update; apart from the conflict clause it is the
            // same statement as the OR IGNORE adapter above.
            return "UPDATE OR ABORT `message` SET `messageRowId` = ?,`Callsign` = ?,`Date` = ?,`From` = ?,`To` = ?,`ReplyTo` = ?,`Subject` = ?,`Cc` = ?,`X-Acknowledge` = ?,`X-Cancel` = ?,`X-Source` = ?,`MessageId` = ?,`Message` = ?,`OriginalMessageId` = ?,`SeqNum` = ?,`Folder` = ?,`Size` = ?,`Flags` = ?,`Latitude` = ?,`Longitude` = ? WHERE `messageRowId` = ?";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Message entity) {
            // The bind body mirrors the OR IGNORE update adapter exactly and must stay in step
            // with it and with the SQL column order.
            statement.bindLong(1, entity.sequenceNumber);
            if (entity.localId == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.localId);
            }

            Long _tmp = DatabaseConverters.dateToLong(entity.date);
            if (_tmp == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, _tmp);
            }

            if (entity.from == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.from);
            }

            if (entity.to == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.to);
            }

            if (entity.route == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.route);
            }

            if (entity.subject == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.subject);
            }

            if (entity.cc == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.cc);
            }

            if (entity.acknowledgement == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.acknowledgement);
            }

            if (entity.origin == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.origin);
            }

            if (entity.fromType == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.fromType);
            }

            if (entity.messageId == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.messageId);
            }

            if (entity.body == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.body);
            }

            if (entity.bulletin == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.bulletin);
            }

            statement.bindLong(15, entity.attempts);
            if (entity.mailbox == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.mailbox);
            }

            statement.bindLong(17, entity.length);
            statement.bindLong(18, entity.flags);
            statement.bindDouble(19, entity.latitude);
            statement.bindDouble(20, entity.longitude);
            // WHERE key again comes from sequenceNumber; when no row has that id the update
            // changes nothing.
            statement.bindLong(21, entity.sequenceNumber);
         }
      };
      this.updateFlagsStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // ORs the bound value into Flags and never clears bits. For example Flags 5 with value
            // 2 becomes 7, and setting bits that are already on leaves Flags unchanged. Every row
            // with that MessageId is affected.
            String _query = "UPDATE message SET Flags=(Flags|?) WHERE MessageId = ?";
            return _query;
         }
      };
   }

   /**
    * Fills the lists stored in the given map, keyed by message row id, with attachment rows from
    * the join table. It returns nothing: callers put empty ArrayLists in the map first and read
    * the results back through the same map.
    */
   private final void fillAttachments(LongSparseArray map) {
      // An empty map skips the query entirely, so every caller's lists stay empty.
      if (!map.isEmpty()) {
         // Above 999 keys the IN list would need more than 999 bound parameters, the traditional
         // SQLite default limit. The helper splits the map and calls back here for each smaller
         // part.
         if (map.size() > 999) {
            // large key sets are fetched in batches
            RelationUtil.recursiveFetchLongSparseArray(map, true, given -> fillAttachmentsUnit(given));
         } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            // Joins each junction row to its attachment. The sixth selected column, index 5, is
            // the junction's messageRowId and is used as the map key when results are grouped.
            _stringBuilder.append("SELECT `attachment`.`attachmentRowId` AS `attachmentRowId`,`attachment`.`Folder` AS `Folder`,`attachment`.`Name` AS `Name`,`attachment`.`Size` AS `Size`,`attachment`.`Hash` AS `Hash`,_junction.`messageRowId` FROM `message_attachmententry_join` AS _junction INNER JOIN `attachment` ON (_junction.`attachmentRowId` = `attachment`.`attachmentRowId`) WHERE _junction.`messageRowId` IN (");
            int _inputSize = map.size();
            // Appends one comma-separated placeholder per key; with 3 keys the clause ends as IN
            // (?,?,?).
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            // Takes a query object from Room's shared pool sized for exactly the number of keys.
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
            int _argIndex = 1;

            // _argIndex advances in the loop header while _mapIndex advances in the body, so both
            // move once per pass. The key at map index k is bound to parameter k+1.
            for(int _mapIndex = 0; _mapIndex < map.size(); ++_argIndex) {
               long _item = map.keyAt(_mapIndex);
               _stmt.bindLong(_argIndex, _item);
               ++_mapIndex;
            }

            // Runs the query without cursor copying and without a cancellation signal.
            Cursor _cursor = DBUtil.query(this.database, _stmt, false, (CancellationSignal)null);

            try {
               while(_cursor.moveToNext()) {
                  // Finds the list for the message this attachment row belongs to.
                  long _tmpKey = _cursor.getLong(5);
                  ArrayList _tmpRelation = (ArrayList)map.get(_tmpKey);
                  // A key with no list in the map is skipped instead of failing on a null list.
                  if (_tmpRelation != null) {
                     // Attachment fields are filled by column index: 0 rowId, 1 `Folder` into
                     // uuid, 2 `Name` into fileName, 3 `Size` into fileSize and 4 `Hash` into
                     // contentType.
                     AttachmentEntry _item_1 = new AttachmentEntry();
                     _item_1.rowId = _cursor.getLong(0);
                     if (_cursor.isNull(1)) {
                        _item_1.uuid = null;
                     } else {
                        _item_1.uuid = _cursor.getString(1);
                     }

                     if (_cursor.isNull(2)) {
                        _item_1.fileName = null;
                     } else {
                        _item_1.fileName = _cursor.getString(2);
                     }

                     _item_1.fileSize = _cursor.getLong(3);
                     if (_cursor.isNull(4)) {
                        _item_1.contentType = null;
                     } else {
                        _item_1.contentType = _cursor.getString(4);
                     }

                     // Adds the entry to the list the caller placed in the map. A message with
                     // several join rows collects them in cursor order, which the SQL leaves
                     // unspecified because it has no ORDER BY.
                     _tmpRelation.add(_item_1);
                  }
               }
            } finally {
               // Closing in finally frees the cursor even when reading a row throws.
               _cursor.close();
            }

         }
      }
   }

   /**
    * Returns the shared, immutable raw empty list from java.util.Collections; callers must not add
    * to it.
    */
   public static List emptyList() {
      return Collections.EMPTY_LIST;
   }

   /**
    * Adapts fillAttachments to the Kotlin function shape the batching helper expects, which must
    * return Unit. Each batch re-enters fillAttachments with a smaller map.
    */
   private Unit fillAttachmentsUnit(LongSparseArray it) {
      this.fillAttachments(it);
      return Unit.INSTANCE;
   }

   @Override
   public MessageWithAttachments findMessageWithAttachments(String messageId) {
      // LIMIT 1 keeps the result to one row even if several messages share a MessageId; which one
      // comes back is left to SQLite.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE MessageId = ? LIMIT 1", 1);
      // A null id binds NULL, and `MessageId = NULL` is never true in SQL, so this path returns
      // null.
      if (messageId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, messageId);
      }

      // Room's guard against calling this blocking method from inside a suspending transaction.
      this.database.assertNotSuspendingTransaction();
      // The message query and the attachment query run in one transaction so both see the same
      // database state.
      this.database.beginTransaction();

      MessageWithAttachments _messageWithAttachments;
      try {
         // Passes true for Room's cursor-copy option; the cursor is walked twice below.
         Cursor _cursor = DBUtil.query(this.database, _statement, true, (CancellationSignal)null);

         try {
            // Column positions are resolved once by name; a missing column throws here before any
            // row is read.
            int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
            int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
            int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
            int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
            int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
            int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
            int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
            int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
            int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
            int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
            int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
            int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
            int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
            int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
            int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
            // Maps message row id to its attachment list; fillAttachments fills these lists in
            // place.
            LongSparseArray _collectionAttachmentEntry = new LongSparseArray();

            // First pass: record every row id with an empty list so fillAttachments knows which
            // keys to query.
            while(_cursor.moveToNext()) {
               Long _tmpRowId;
               if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                  _tmpRowId = null;
               } else {
                  _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
               }

               if (_tmpRowId != null) {
                  long _tmpKey = _tmpRowId;
                  // The containsKey check keeps a single list per id, so duplicate row ids share
                  // one attachment list.
                  if (!_collectionAttachmentEntry.containsKey(_tmpKey)) {
                     _collectionAttachmentEntry.put(_tmpKey, new ArrayList());
                  }
               }
            }

            // Rewinds to before the first row, because the first pass left the cursor past the
            // last one.
            _cursor.moveToPosition(-1);
            // Loads attachments for all collected ids before any result object is built.
            this.fillAttachments(_collectionAttachmentEntry);
            // Only the first row is turned into a result; without a row the method returns null.
            if (_cursor.moveToFirst()) {
               Message _result_1;
               label206: {
                  // A Message is created only when at least one of the twenty columns is non-NULL;
                  // an all-NULL row leaves message null while attachments are still set.
                  if (!_cursor.isNull(_cursorIndexOfMessageRowId) || !_cursor.isNull(_cursorIndexOfCallsign) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfFrom) || !_cursor.isNull(_cursorIndexOfTo) || !_cursor.isNull(_cursorIndexOfReplyTo) || !_cursor.isNull(_cursorIndexOfSubject) || !_cursor.isNull(_cursorIndexOfCc) || !_cursor.isNull(_cursorIndexOfXAcknowledge) || !_cursor.isNull(_cursorIndexOfXCancel) || !_cursor.isNull(_cursorIndexOfXSource) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfMessage) || !_cursor.isNull(_cursorIndexOfOriginalMessageId) || !_cursor.isNull(_cursorIndexOfSeqNum) || !_cursor.isNull(_cursorIndexOfFolder) || !_cursor.isNull(_cursorIndexOfSize) || !_cursor.isNull(_cursorIndexOfFlags) || !_cursor.isNull(_cursorIndexOfLatitude) || !_cursor.isNull(_cursorIndexOfLongitude)) {
                     _result_1 = new Message();
                     // getLong on messageRowId returns a number even for NULL, so a NULL id would
                     // appear here as sequenceNumber 0.
                     _result_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
                     if (_cursor.isNull(_cursorIndexOfCallsign)) {
                        _result_1.localId = null;
                     } else {
                        _result_1.localId = _cursor.getString(_cursorIndexOfCallsign);
                     }

                     Long _tmpDate;
                     if (_cursor.isNull(_cursorIndexOfDate)) {
                        _tmpDate = null;
                     } else {
                        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                     }

                     // The stored long goes back through DatabaseConverters.longToDate, which
                     // receives null when the Date column is NULL.
                     _result_1.date = DatabaseConverters.longToDate(_tmpDate);
                     if (_cursor.isNull(_cursorIndexOfFrom)) {
                        _result_1.from = null;
                     } else {
                        _result_1.from = _cursor.getString(_cursorIndexOfFrom);
                     }

                     if (_cursor.isNull(_cursorIndexOfTo)) {
                        _result_1.to = null;
                     } else {
                        _result_1.to = _cursor.getString(_cursorIndexOfTo);
                     }

                     if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                        _result_1.route = null;
                     } else {
                        _result_1.route = _cursor.getString(_cursorIndexOfReplyTo);
                     }

                     if (_cursor.isNull(_cursorIndexOfSubject)) {
                        _result_1.subject = null;
                     } else {
                        _result_1.subject = _cursor.getString(_cursorIndexOfSubject);
                     }

                     if (_cursor.isNull(_cursorIndexOfCc)) {
                        _result_1.cc = null;
                     } else {
                        _result_1.cc = _cursor.getString(_cursorIndexOfCc);
                     }

                     if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                        _result_1.acknowledgement = null;
                     } else {
                        _result_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
                     }

                     if (_cursor.isNull(_cursorIndexOfXCancel)) {
                        _result_1.origin = null;
                     } else {
                        _result_1.origin = _cursor.getString(_cursorIndexOfXCancel);
                     }

                     if (_cursor.isNull(_cursorIndexOfXSource)) {
                        _result_1.fromType = null;
                     } else {
                        _result_1.fromType = _cursor.getString(_cursorIndexOfXSource);
                     }

                     if (_cursor.isNull(_cursorIndexOfMessageId)) {
                        _result_1.messageId = null;
                     } else {
                        _result_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
                     }

                     if (_cursor.isNull(_cursorIndexOfMessage)) {
                        _result_1.body = null;
                     } else {
                        _result_1.body = _cursor.getString(_cursorIndexOfMessage);
                     }

                     if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                        _result_1.bulletin = null;
                     } else {
                        _result_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
                     }

                     // Column SeqNum fills attempts, the reverse of the insert mapping at position
                     // 15.
                     _result_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
                     if (_cursor.isNull(_cursorIndexOfFolder)) {
                        _result_1.mailbox = null;
                     } else {
                        _result_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
                     }

                     // Size fills length, Flags fills flags, and Latitude and Longitude are read
                     // with getFloat.
                     _result_1.length = _cursor.getInt(_cursorIndexOfSize);
                     _result_1.flags = _cursor.getLong(_cursorIndexOfFlags);
                     _result_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                     _result_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                     break label206;
                  }

                  _result_1 = null;
               }

               // The row id is read again to pick this message's attachment list out of the map.
               Long _tmpRowId;
               if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                  _tmpRowId = null;
               } else {
                  _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
               }

               // A non-null id always finds the list created in the first pass; a NULL id gets a
               // fresh empty list instead.
               ArrayList _tmpAttachmentsCollection_1;
               if (_tmpRowId != null) {
                  long _tmpKey_1 = _tmpRowId;
                  _tmpAttachmentsCollection_1 = (ArrayList)_collectionAttachmentEntry.get(_tmpKey_1);
               } else {
                  _tmpAttachmentsCollection_1 = new ArrayList();
               }

               // The wrapper holds the possibly null message and the attachment list, which is
               // never null here.
               MessageWithAttachments _result = new MessageWithAttachments();
               _result.message = _result_1;
               _result.setAttachments(_tmpAttachmentsCollection_1);
               _messageWithAttachments = _result;
            } else {
               _messageWithAttachments = null;
            }

            // Marks the transaction as committed; without this call endTransaction would roll it
            // back.
            this.database.setTransactionSuccessful();
         } finally {
            // Cursor and statement are freed whether or not mapping succeeds; the released
            // statement goes back to Room's pool and must not be used again.
            _cursor.close();
            _statement.release();
         }
      } finally {
         // Ends the transaction in every case, including after an exception thrown while reading.
         this.database.endTransaction();
      }

      // Null when the query returned no row.
      return _messageWithAttachments;
   }

   @Override
   public void clearFlags(long flags, List messageRowId) {
      this.database.assertNotSuspendingTransaction();
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      // Builds Flags & ~?: with Flags 7 and flags 2 the stored value becomes 7 & ~2 = 5, and bits
      // not set in flags are kept.
      _stringBuilder.append("UPDATE message SET Flags=(Flags & ~");
      _stringBuilder.append("?");
      _stringBuilder.append(") WHERE messageRowId IN (");
      // A null list still produces one placeholder, bound to NULL below; IN (NULL) matches no row,
      // so nothing changes.
      int _inputSize = messageRowId == null ? 1 : messageRowId.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      String _sql = _stringBuilder.toString();
      // The statement is compiled on every call because the number of placeholders depends on the
      // list size.
      SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
      // Position 1 is the bit mask; the row ids start at position 2.
      _stmt.bindLong(1, flags);
      int _argIndex = 2;
      if (messageRowId == null) {
         _stmt.bindNull(_argIndex);
      } else {
         Iterator _iterator = messageRowId.iterator();

         while(_iterator.hasNext()) {
            Long _item = (Long)_iterator.next();
            // Null elements bind NULL, which matches no row in the IN list.
            if (_item == null) {
               _stmt.bindNull(_argIndex);
            } else {
               _stmt.bindLong(_argIndex, _item);
            }

            ++_argIndex;
         }
      }

      // The update runs inside a transaction that commits only if executeUpdateDelete returns
      // normally.
      this.database.beginTransaction();

      try {
         // The count of affected rows is not used.
         _stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void delete(Message message) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // The adapter returns the number of deleted rows, which is ignored.
         this.deleteAdapter.handle(message);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public Boolean existsUnreadByMessageId(String messageId) {
      // In SQLite & binds tighter than ==, so the test is (Flags & 4) == 0. Flags 3 qualifies and
      // Flags 7 does not.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM message WHERE MessageId = ? AND (Flags & 4 == 0))", 1);
      // Stays null only when the cursor has no row or the value is NULL; EXISTS always yields one
      // row holding 0 or 1.
      Boolean _result = null;
      if (messageId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, messageId);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.database, _statement, false, (CancellationSignal)null);

      try {
         // A non-zero EXISTS value becomes true and 0 becomes false.
         if (_cursor.moveToFirst()) {
            Integer _tmp;
            if (_cursor.isNull(0)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getInt(0);
            }

            if (_tmp != null) {
               _result = _tmp != 0;
            }
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public void setFlags(long flags, List messageRowId) {
      this.database.assertNotSuspendingTransaction();
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      // Builds Flags | ?: Flags 5 with flags 8 becomes 13, and bits that are already set stay set.
      _stringBuilder.append("UPDATE message SET Flags=(Flags | ");
      _stringBuilder.append("?");
      _stringBuilder.append(") WHERE messageRowId IN (");
      // A null list gives a single NULL placeholder, so no row is updated.
      int _inputSize = messageRowId == null ? 1 : messageRowId.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      String _sql = _stringBuilder.toString();
      SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
      _stmt.bindLong(1, flags);
      int _argIndex = 2;
      if (messageRowId == null) {
         _stmt.bindNull(_argIndex);
      } else {
         Iterator _iterator = messageRowId.iterator();

         while(_iterator.hasNext()) {
            Long _item = (Long)_iterator.next();
            if (_item == null) {
               _stmt.bindNull(_argIndex);
            } else {
               _stmt.bindLong(_argIndex, _item);
            }

            ++_argIndex;
         }
      }

      this.database.beginTransaction();

      try {
         _stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void updateFlags(String messageId, long flags) {
      this.database.assertNotSuspendingTransaction();
      // Takes the shared compiled statement; the finally block below must hand it back.
      SupportSQLiteStatement _stmt = this.updateFlagsStatement.acquire();
      // Position 1 is the bits to OR in and position 2 is the MessageId, matching the order of the
      // query text.
      _stmt.bindLong(1, flags);
      int _argIndex = 2;
      if (messageId == null) {
         _stmt.bindNull(_argIndex);
      } else {
         _stmt.bindString(_argIndex, messageId);
      }

      // The outer try releases the statement even if beginning, running or ending the transaction
      // throws.
      try {
         this.database.beginTransaction();

         try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
         } finally {
            this.database.endTransaction();
         }
      } finally {
         // Releasing lets the next updateFlags call reuse the compiled statement.
         this.updateFlagsStatement.release(_stmt);
      }

   }

   @Override
   public LiveData observeRequestCount() {
      // The mask includes the low four bits, so only a value whose masked bits equal exactly 1
      // counts. Flags 1 is counted; Flags 3 gives 3 and is not. The statement takes no arguments
      // and is reused on every re-run.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(rowId) FROM message WHERE ((Flags & 524559 == 1) AND ([To] == 'inbox@forecast-service.example'))", 0);
      // Only the message table is watched, and false is passed because this callable opens no
      // transaction of its own.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"message" }, false, new Callable() {
         @Override
         public Integer call() {
            // Runs again each time the invalidation tracker reports a change to the message table.
            Cursor _cursor = DBUtil.query(database, _statement, false, (CancellationSignal)null);

            Integer _count;
            try {
               Integer _result;
               // COUNT always returns one row, so in practice the result is a number and null
               // appears only if no row comes back.
               if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                  _result = _cursor.getInt(0);
               } else {
                  _result = null;
               }

               _count = _result;
            } finally {
               _cursor.close();
            }

            return _count;
         }

         // The pooled statement is released only when the callable is finalized, since each re-run
         // reuses the same bound query.
         @Override
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public LiveData searchMessages(String criteria, long mask, long value) {
      // `? || '*'` appends a star to the search text, so "wea" becomes the prefix query wea*.
      // `Flags & ? = ?` parses as (Flags & mask) = value because & binds tighter than =.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT message.* FROM message INNER JOIN (SELECT messageFts.rowid FROM messageFts WHERE messageFts MATCH ? || '*') AS messageFts_subset ON messageFts_subset.rowid = message.messageRowId WHERE Flags & ? = ?", 3);
      if (criteria == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, criteria);
      }

      int _argIndex = 2;
      _statement.bindLong(_argIndex, mask);
      _argIndex = 3;
      _statement.bindLong(_argIndex, value);
      // The join table, attachment, message and messageFts are all watched, so a change to any of
      // them refreshes the result; true is passed because the callable opens its own transaction.
      return this.database.getInvalidationTracker().createLiveData((new String[]{"message_attachmententry_join", "attachment", "message", "messageFts"}), true, new Callable() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List call() {
            // Message rows and attachment rows are read in one transaction so they stay consistent
            // with each other.
            database.beginTransaction();

            try {
               Cursor _cursor = DBUtil.query(database, _statement, true, (CancellationSignal)null);

               try {
                  int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
                  int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
                  int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
                  int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
                  int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
                  int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
                  int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
                  int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
                  int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
                  int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
                  int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
                  int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
                  int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
                  int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
                  int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
                  int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
                  int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
                  int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
                  int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
                  int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
                  // Row id to attachment list, filled in place by fillAttachments before the
                  // result objects are built.
                  LongSparseArray _collectionAttachmentEntry = new LongSparseArray();

                  while(_cursor.moveToNext()) {
                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     if (_tmpRowId != null) {
                        long _tmpKey = _tmpRowId;
                        if (!_collectionAttachmentEntry.containsKey(_tmpKey)) {
                           _collectionAttachmentEntry.put(_tmpKey, new ArrayList());
                        }
                     }
                  }

                  // Rewinding is required because the second loop uses moveToNext from before the
                  // first row.
                  _cursor.moveToPosition(-1);
                  fillAttachments(_collectionAttachmentEntry);
                  // The list is sized to the row count, so it ends with one MessageWithAttachments
                  // per cursor row.
                  ArrayList _result = new ArrayList(_cursor.getCount());

                  while(_cursor.moveToNext()) {
                     Message _item_1;
                     label207: {
                        // As in the single-message lookup, an all-NULL row yields a null message
                        // inside a wrapper that still carries attachments.
                        if (!_cursor.isNull(_cursorIndexOfMessageRowId) || !_cursor.isNull(_cursorIndexOfCallsign) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfFrom) || !_cursor.isNull(_cursorIndexOfTo) || !_cursor.isNull(_cursorIndexOfReplyTo) || !_cursor.isNull(_cursorIndexOfSubject) || !_cursor.isNull(_cursorIndexOfCc) || !_cursor.isNull(_cursorIndexOfXAcknowledge) || !_cursor.isNull(_cursorIndexOfXCancel) || !_cursor.isNull(_cursorIndexOfXSource) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfMessage) || !_cursor.isNull(_cursorIndexOfOriginalMessageId) || !_cursor.isNull(_cursorIndexOfSeqNum) || !_cursor.isNull(_cursorIndexOfFolder) || !_cursor.isNull(_cursorIndexOfSize) || !_cursor.isNull(_cursorIndexOfFlags) || !_cursor.isNull(_cursorIndexOfLatitude) || !_cursor.isNull(_cursorIndexOfLongitude)) {
                           _item_1 = new Message();
                           _item_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
                           if (_cursor.isNull(_cursorIndexOfCallsign)) {
                              _item_1.localId = null;
                           } else {
                              _item_1.localId = _cursor.getString(_cursorIndexOfCallsign);
                           }

                           Long _tmpDate;
                           if (_cursor.isNull(_cursorIndexOfDate)) {
                              _tmpDate = null;
                           } else {
                              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                           }

                           _item_1.date = DatabaseConverters.longToDate(_tmpDate);
                           if (_cursor.isNull(_cursorIndexOfFrom)) {
                              _item_1.from = null;
                           } else {
                              _item_1.from = _cursor.getString(_cursorIndexOfFrom);
                           }

                           if (_cursor.isNull(_cursorIndexOfTo)) {
                              _item_1.to = null;
                           } else {
                              _item_1.to = _cursor.getString(_cursorIndexOfTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                              _item_1.route = null;
                           } else {
                              _item_1.route = _cursor.getString(_cursorIndexOfReplyTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfSubject)) {
                              _item_1.subject = null;
                           } else {
                              _item_1.subject = _cursor.getString(_cursorIndexOfSubject);
                           }

                           if (_cursor.isNull(_cursorIndexOfCc)) {
                              _item_1.cc = null;
                           } else {
                              _item_1.cc = _cursor.getString(_cursorIndexOfCc);
                           }

                           if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                              _item_1.acknowledgement = null;
                           } else {
                              _item_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
                           }

                           if (_cursor.isNull(_cursorIndexOfXCancel)) {
                              _item_1.origin = null;
                           } else {
                              _item_1.origin = _cursor.getString(_cursorIndexOfXCancel);
                           }

                           if (_cursor.isNull(_cursorIndexOfXSource)) {
                              _item_1.fromType = null;
                           } else {
                              _item_1.fromType = _cursor.getString(_cursorIndexOfXSource);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessageId)) {
                              _item_1.messageId = null;
                           } else {
                              _item_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessage)) {
                              _item_1.body = null;
                           } else {
                              _item_1.body = _cursor.getString(_cursorIndexOfMessage);
                           }

                           if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                              _item_1.bulletin = null;
                           } else {
                              _item_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
                           }

                           _item_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
                           if (_cursor.isNull(_cursorIndexOfFolder)) {
                              _item_1.mailbox = null;
                           } else {
                              _item_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
                           }

                           _item_1.length = _cursor.getInt(_cursorIndexOfSize);
                           _item_1.flags = _cursor.getLong(_cursorIndexOfFlags);
                           _item_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                           _item_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                           break label207;
                        }

                        _item_1 = null;
                     }

                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     ArrayList _tmpAttachmentsCollection_1;
                     if (_tmpRowId != null) {
                        long _tmpKey_1 = _tmpRowId;
                        _tmpAttachmentsCollection_1 = (ArrayList)_collectionAttachmentEntry.get(_tmpKey_1);
                     } else {
                        _tmpAttachmentsCollection_1 = new ArrayList();
                     }

                     MessageWithAttachments _item = new MessageWithAttachments();
                     _item.message = _item_1;
                     _item.setAttachments(_tmpAttachmentsCollection_1);
                     _result.add(_item);
                  }

                  database.setTransactionSuccessful();
                  // Returning inside the try still runs both finally blocks: the cursor closes
                  // first, then the transaction ends after being marked successful. The statement
                  // is not released here because the LiveData reuses it.
                  return _result;
               } finally {
                  _cursor.close();
               }
            } finally {
               database.endTransaction();
            }
         }
      });
   }

   @Override
   public Boolean existsByMessageId(String messageId) {
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM message WHERE MessageId = ?)", 1);
      Boolean _result = null;
      if (messageId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, messageId);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.database, _statement, false, (CancellationSignal)null);

      try {
         if (_cursor.moveToFirst()) {
            Integer _tmp;
            if (_cursor.isNull(0)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getInt(0);
            }

            // EXISTS gives 1 or 0, which maps to true or false; null is returned only if no row or
            // a NULL value comes back.
            if (_tmp != null) {
               _result = _tmp != 0;
            }
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public LiveData observeByFlags(long mask, long value) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE (Flags & ?) = ?", 2);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, mask);
      _argIndex = 2;
      _statement.bindLong(_argIndex, value);
      // Attachment tables are watched as well as message, so adding or removing an attachment also
      // refreshes subscribers.
      return this.database.getInvalidationTracker().createLiveData((new String[]{"message_attachmententry_join", "attachment", "message"}), true, new Callable() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List call() {
            // The callable opens its own transaction for the two-query read; this is why true is
            // passed to createLiveData.
            database.beginTransaction();

            try {
               Cursor _cursor = DBUtil.query(database, _statement, true, (CancellationSignal)null);

               try {
                  int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
                  int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
                  int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
                  int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
                  int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
                  int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
                  int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
                  int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
                  int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
                  int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
                  int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
                  int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
                  int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
                  int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
                  int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
                  int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
                  int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
                  int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
                  int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
                  int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
                  LongSparseArray _collectionAttachmentEntry = new LongSparseArray();

                  while(_cursor.moveToNext()) {
                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     if (_tmpRowId != null) {
                        long _tmpKey = _tmpRowId;
                        if (!_collectionAttachmentEntry.containsKey(_tmpKey)) {
                           _collectionAttachmentEntry.put(_tmpKey, new ArrayList());
                        }
                     }
                  }

                  // Rewind after the id-collecting pass; without it the mapping loop would see no
                  // rows.
                  _cursor.moveToPosition(-1);
                  fillAttachments(_collectionAttachmentEntry);
                  ArrayList _result = new ArrayList(_cursor.getCount());

                  while(_cursor.moveToNext()) {
                     Message _item_1;
                     label207: {
                        // A wrapper is added for every row, so the list size always equals the
                        // cursor's row count.
                        if (!_cursor.isNull(_cursorIndexOfMessageRowId) || !_cursor.isNull(_cursorIndexOfCallsign) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfFrom) || !_cursor.isNull(_cursorIndexOfTo) || !_cursor.isNull(_cursorIndexOfReplyTo) || !_cursor.isNull(_cursorIndexOfSubject) || !_cursor.isNull(_cursorIndexOfCc) || !_cursor.isNull(_cursorIndexOfXAcknowledge) || !_cursor.isNull(_cursorIndexOfXCancel) || !_cursor.isNull(_cursorIndexOfXSource) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfMessage) || !_cursor.isNull(_cursorIndexOfOriginalMessageId) || !_cursor.isNull(_cursorIndexOfSeqNum) || !_cursor.isNull(_cursorIndexOfFolder) || !_cursor.isNull(_cursorIndexOfSize) || !_cursor.isNull(_cursorIndexOfFlags) || !_cursor.isNull(_cursorIndexOfLatitude) || !_cursor.isNull(_cursorIndexOfLongitude)) {
                           _item_1 = new Message();
                           _item_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
                           if (_cursor.isNull(_cursorIndexOfCallsign)) {
                              _item_1.localId = null;
                           } else {
                              _item_1.localId = _cursor.getString(_cursorIndexOfCallsign);
                           }

                           Long _tmpDate;
                           if (_cursor.isNull(_cursorIndexOfDate)) {
                              _tmpDate = null;
                           } else {
                              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                           }

                           _item_1.date = DatabaseConverters.longToDate(_tmpDate);
                           if (_cursor.isNull(_cursorIndexOfFrom)) {
                              _item_1.from = null;
                           } else {
                              _item_1.from = _cursor.getString(_cursorIndexOfFrom);
                           }

                           if (_cursor.isNull(_cursorIndexOfTo)) {
                              _item_1.to = null;
                           } else {
                              _item_1.to = _cursor.getString(_cursorIndexOfTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                              _item_1.route = null;
                           } else {
                              _item_1.route = _cursor.getString(_cursorIndexOfReplyTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfSubject)) {
                              _item_1.subject = null;
                           } else {
                              _item_1.subject = _cursor.getString(_cursorIndexOfSubject);
                           }

                           if (_cursor.isNull(_cursorIndexOfCc)) {
                              _item_1.cc = null;
                           } else {
                              _item_1.cc = _cursor.getString(_cursorIndexOfCc);
                           }

                           if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                              _item_1.acknowledgement = null;
                           } else {
                              _item_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
                           }

                           if (_cursor.isNull(_cursorIndexOfXCancel)) {
                              _item_1.origin = null;
                           } else {
                              _item_1.origin = _cursor.getString(_cursorIndexOfXCancel);
                           }

                           if (_cursor.isNull(_cursorIndexOfXSource)) {
                              _item_1.fromType = null;
                           } else {
                              _item_1.fromType = _cursor.getString(_cursorIndexOfXSource);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessageId)) {
                              _item_1.messageId = null;
                           } else {
                              _item_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessage)) {
                              _item_1.body = null;
                           } else {
                              _item_1.body = _cursor.getString(_cursorIndexOfMessage);
                           }

                           if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                              _item_1.bulletin = null;
                           } else {
                              _item_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
                           }

                           _item_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
                           if (_cursor.isNull(_cursorIndexOfFolder)) {
                              _item_1.mailbox = null;
                           } else {
                              _item_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
                           }

                           _item_1.length = _cursor.getInt(_cursorIndexOfSize);
                           _item_1.flags = _cursor.getLong(_cursorIndexOfFlags);
                           _item_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                           _item_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                           break label207;
                        }

                        _item_1 = null;
                     }

                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     ArrayList _tmpAttachmentsCollection_1;
                     if (_tmpRowId != null) {
                        long _tmpKey_1 = _tmpRowId;
                        _tmpAttachmentsCollection_1 = (ArrayList)_collectionAttachmentEntry.get(_tmpKey_1);
                     } else {
                        _tmpAttachmentsCollection_1 = new ArrayList();
                     }

                     MessageWithAttachments _item = new MessageWithAttachments();
                     _item.message = _item_1;
                     _item.setAttachments(_tmpAttachmentsCollection_1);
                     _result.add(_item);
                  }

                  database.setTransactionSuccessful();
                  return _result;
               } finally {
                  _cursor.close();
               }
            } finally {
               database.endTransaction();
            }
         }
      });
   }

   @Override
   public void update(Message message) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // Uses the OR ABORT update adapter; an id with no matching row changes nothing and raises
         // no error.
         this.updateAbortAdapter.handle(message);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void deleteByIds(List ids) {
      this.database.assertNotSuspendingTransaction();
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append("DELETE FROM message WHERE messageRowId IN (");
      // A null list gives one placeholder bound to NULL, so no row is deleted.
      int _inputSize = ids == null ? 1 : ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      String _sql = _stringBuilder.toString();
      SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
      int _argIndex = 1;
      if (ids == null) {
         _stmt.bindNull(_argIndex);
      } else {
         Iterator _iterator = ids.iterator();

         while(_iterator.hasNext()) {
            // Each element is bound in list order starting at position 1; null elements match
            // nothing.
            Long _item = (Long)_iterator.next();
            if (_item == null) {
               _stmt.bindNull(_argIndex);
            } else {
               _stmt.bindLong(_argIndex, _item);
            }

            ++_argIndex;
         }
      }

      this.database.beginTransaction();

      try {
         _stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public List findByFlags(long mask, long value) {
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE (Flags & ?) = ?", 2);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, mask);
      _argIndex = 2;
      _statement.bindLong(_argIndex, value);
      this.database.assertNotSuspendingTransaction();
      // Transaction so the message rows and the later attachment query read the same state.
      this.database.beginTransaction();

      try {
         Cursor _cursor = DBUtil.query(this.database, _statement, true, (CancellationSignal)null);

         try {
            int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
            int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
            int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
            int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
            int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
            int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
            int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
            int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
            int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
            int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
            int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
            int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
            int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
            int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
            int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
            LongSparseArray _collectionAttachmentEntry = new LongSparseArray();

            while(_cursor.moveToNext()) {
               Long _tmpRowId;
               if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                  _tmpRowId = null;
               } else {
                  _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
               }

               if (_tmpRowId != null) {
                  long _tmpKey = _tmpRowId;
                  if (!_collectionAttachmentEntry.containsKey(_tmpKey)) {
                     _collectionAttachmentEntry.put(_tmpKey, new ArrayList());
                  }
               }
            }

            // Rewinds the cursor after collecting ids, then loads all attachments in one pass
            // before mapping rows.
            _cursor.moveToPosition(-1);
            this.fillAttachments(_collectionAttachmentEntry);
            // Presized to the row count; every row contributes exactly one wrapper.
            ArrayList _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
               Message _item_1;
               label207: {
                  if (!_cursor.isNull(_cursorIndexOfMessageRowId) || !_cursor.isNull(_cursorIndexOfCallsign) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfFrom) || !_cursor.isNull(_cursorIndexOfTo) || !_cursor.isNull(_cursorIndexOfReplyTo) || !_cursor.isNull(_cursorIndexOfSubject) || !_cursor.isNull(_cursorIndexOfCc) || !_cursor.isNull(_cursorIndexOfXAcknowledge) || !_cursor.isNull(_cursorIndexOfXCancel) || !_cursor.isNull(_cursorIndexOfXSource) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfMessage) || !_cursor.isNull(_cursorIndexOfOriginalMessageId) || !_cursor.isNull(_cursorIndexOfSeqNum) || !_cursor.isNull(_cursorIndexOfFolder) || !_cursor.isNull(_cursorIndexOfSize) || !_cursor.isNull(_cursorIndexOfFlags) || !_cursor.isNull(_cursorIndexOfLatitude) || !_cursor.isNull(_cursorIndexOfLongitude)) {
                     _item_1 = new Message();
                     _item_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
                     if (_cursor.isNull(_cursorIndexOfCallsign)) {
                        _item_1.localId = null;
                     } else {
                        _item_1.localId = _cursor.getString(_cursorIndexOfCallsign);
                     }

                     Long _tmpDate;
                     if (_cursor.isNull(_cursorIndexOfDate)) {
                        _tmpDate = null;
                     } else {
                        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                     }

                     _item_1.date = DatabaseConverters.longToDate(_tmpDate);
                     if (_cursor.isNull(_cursorIndexOfFrom)) {
                        _item_1.from = null;
                     } else {
                        _item_1.from = _cursor.getString(_cursorIndexOfFrom);
                     }

                     if (_cursor.isNull(_cursorIndexOfTo)) {
                        _item_1.to = null;
                     } else {
                        _item_1.to = _cursor.getString(_cursorIndexOfTo);
                     }

                     if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                        _item_1.route = null;
                     } else {
                        _item_1.route = _cursor.getString(_cursorIndexOfReplyTo);
                     }

                     if (_cursor.isNull(_cursorIndexOfSubject)) {
                        _item_1.subject = null;
                     } else {
                        _item_1.subject = _cursor.getString(_cursorIndexOfSubject);
                     }

                     if (_cursor.isNull(_cursorIndexOfCc)) {
                        _item_1.cc = null;
                     } else {
                        _item_1.cc = _cursor.getString(_cursorIndexOfCc);
                     }

                     if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                        _item_1.acknowledgement = null;
                     } else {
                        _item_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
                     }

                     if (_cursor.isNull(_cursorIndexOfXCancel)) {
                        _item_1.origin = null;
                     } else {
                        _item_1.origin = _cursor.getString(_cursorIndexOfXCancel);
                     }

                     if (_cursor.isNull(_cursorIndexOfXSource)) {
                        _item_1.fromType = null;
                     } else {
                        _item_1.fromType = _cursor.getString(_cursorIndexOfXSource);
                     }

                     if (_cursor.isNull(_cursorIndexOfMessageId)) {
                        _item_1.messageId = null;
                     } else {
                        _item_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
                     }

                     if (_cursor.isNull(_cursorIndexOfMessage)) {
                        _item_1.body = null;
                     } else {
                        _item_1.body = _cursor.getString(_cursorIndexOfMessage);
                     }

                     if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                        _item_1.bulletin = null;
                     } else {
                        _item_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
                     }

                     _item_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
                     if (_cursor.isNull(_cursorIndexOfFolder)) {
                        _item_1.mailbox = null;
                     } else {
                        _item_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
                     }

                     _item_1.length = _cursor.getInt(_cursorIndexOfSize);
                     _item_1.flags = _cursor.getLong(_cursorIndexOfFlags);
                     _item_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                     _item_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                     break label207;
                  }

                  _item_1 = null;
               }

               Long _tmpRowId;
               if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                  _tmpRowId = null;
               } else {
                  _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
               }

               ArrayList _tmpAttachmentsCollection_1;
               if (_tmpRowId != null) {
                  long _tmpKey_1 = _tmpRowId;
                  _tmpAttachmentsCollection_1 = (ArrayList)_collectionAttachmentEntry.get(_tmpKey_1);
               } else {
                  _tmpAttachmentsCollection_1 = new ArrayList();
               }

               MessageWithAttachments _item = new MessageWithAttachments();
               _item.message = _item_1;
               _item.setAttachments(_tmpAttachmentsCollection_1);
               _result.add(_item);
            }

            this.database.setTransactionSuccessful();
            return _result;
         } finally {
            _cursor.close();
            // The statement is released here because, unlike the LiveData variants, nothing reuses
            // it after this call.
            _statement.release();
         }
      } finally {
         this.database.endTransaction();
      }
   }

   @Override
   public Long insert(Message message) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      Long _rowId;
      try {
         // A constraint conflict throws out of this line, so setTransactionSuccessful is skipped
         // and the transaction rolls back.
         _rowId = this.insertAbortAdapter.insertAndReturnId(message);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return _rowId;
   }

   @Override
   public Boolean existsById(long rowId) {
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM message WHERE messageRowId = ?)", 1);
      int _argIndex = 1;
      Boolean _result = null;
      _statement.bindLong(_argIndex, rowId);
      this.database.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.database, _statement, false, (CancellationSignal)null);

      try {
         if (_cursor.moveToFirst()) {
            Integer _tmp;
            if (_cursor.isNull(0)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getInt(0);
            }

            if (_tmp != null) {
               _result = _tmp != 0;
            }
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public List queryMessages(long startDateLong, long endDateLong, List flags, List tags, Boolean includeToday, Boolean includeInbox) {
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      // (Flags & 15) keeps the low four bits: Flags 19 gives 3, which is then compared with the
      // values in the flags list.
      _stringBuilder.append("SELECT * FROM (SELECT * FROM message WHERE ((((Flags & 15) IN (");
      int _inputSize = flags == null ? 1 : flags.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      // The first branch also requires (Flags & 524544) to be 0.
      _stringBuilder.append(")) AND (Flags & 524544 == 0)) OR (");
      _stringBuilder.append("?");
      // This branch holds only when the includeToday parameter is 1 and the masked Flags equal
      // 524288; a NULL or 0 parameter turns it off.
      _stringBuilder.append(" AND (Flags & 524544 == 524288)) OR (");
      _stringBuilder.append("?");
      // The second branch holds when includeInbox is 1 and bit 256 is set. UNION then adds
      // messages linked through message_tagentry_join to any listed tag id and removes duplicate
      // rows.
      _stringBuilder.append(" AND (Flags & 256 == 256))) UNION SELECT * FROM (SELECT message.* FROM message INNER JOIN message_tagentry_join ON message_tagentry_join.messageRowId = message.messageRowId INNER JOIN tag ON tag.rowId = message_tagentry_join.tagEntryRowId WHERE tag.rowid IN (");
      int _inputSize_1 = tags == null ? 1 : tags.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
      // The date range applies to the combined rows; both bounds are inclusive.
      _stringBuilder.append(") AND (message.Flags & 256 == 0)))AS RESULT WHERE RESULT.Date >= ");
      _stringBuilder.append("?");
      _stringBuilder.append(" AND RESULT.Date <= ");
      _stringBuilder.append("?");
      _stringBuilder.append(" ORDER BY Date");
      String _sql = _stringBuilder.toString();
      // Placeholders are counted in text order: flags, two switches, tags, two dates. With flags
      // [3] and tags [7, 9] the count is 2 + 1 + 2 + 2 = 7.
      int _argCount = 2 + _inputSize + 2 + _inputSize_1;
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
      int _argIndex = 1;
      Iterator _iterator;
      Long _item;
      // A null flags list binds one NULL, so the flags test never matches and only the other
      // branches can select rows.
      if (flags == null) {
         _statement.bindNull(_argIndex);
      } else {
         _iterator = flags.iterator();

         while(_iterator.hasNext()) {
            _item = (Long)_iterator.next();
            if (_item == null) {
               _statement.bindNull(_argIndex);
            } else {
               _statement.bindLong(_argIndex, _item);
            }

            ++_argIndex;
         }
      }

      // After n flag values the includeToday switch sits at position n + 1; with one flag that is
      // position 2.
      _argIndex = 1 + _inputSize;
      Integer _tmp;
      if (includeToday == null) {
         _tmp = null;
      } else {
         // Booleans are stored as 1 or 0; null binds NULL, which never makes its branch true.
         _tmp = includeToday ? 1 : 0;
      }

      if (_tmp == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindLong(_argIndex, (long)_tmp);
      }

      // includeInbox follows at position n + 2.
      _argIndex = 2 + _inputSize;
      Integer _tmp_1;
      if (includeInbox == null) {
         _tmp_1 = null;
      } else {
         _tmp_1 = includeInbox ? 1 : 0;
      }

      if (_tmp_1 == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindLong(_argIndex, (long)_tmp_1);
      }

      // Tag ids start at n + 3; in the [3], [7, 9] example they take positions 4 and 5.
      _argIndex = 3 + _inputSize;
      if (tags == null) {
         _statement.bindNull(_argIndex);
      } else {
         _iterator = tags.iterator();

         while(_iterator.hasNext()) {
            _item = (Long)_iterator.next();
            if (_item == null) {
               _statement.bindNull(_argIndex);
            } else {
               _statement.bindLong(_argIndex, _item);
            }

            ++_argIndex;
         }
      }

      // The start date takes position n + m + 3 (6 in the example) and the end date the last
      // position, _argCount (7).
      _argIndex = 3 + _inputSize + _inputSize_1;
      _statement.bindLong(_argIndex, startDateLong);
      _statement.bindLong(_argCount, endDateLong);
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // One cursor pass with no attachment loading; the transaction only wraps the read.
         Cursor _cursor = DBUtil.query(this.database, _statement, false, (CancellationSignal)null);

         try {
            int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
            int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
            int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
            int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
            int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
            int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
            int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
            int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
            int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
            int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
            int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
            int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
            int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
            int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
            int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
            ArrayList _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
               // Unlike the attachment queries, every row produces a Message with no all-NULL
               // check.
               Message _item_1 = new Message();
               _item_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
               if (_cursor.isNull(_cursorIndexOfCallsign)) {
                  _item_1.localId = null;
               } else {
                  _item_1.localId = _cursor.getString(_cursorIndexOfCallsign);
               }

               Long _tmpDate;
               if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmpDate = null;
               } else {
                  _tmpDate = _cursor.getLong(_cursorIndexOfDate);
               }

               _item_1.date = DatabaseConverters.longToDate(_tmpDate);
               if (_cursor.isNull(_cursorIndexOfFrom)) {
                  _item_1.from = null;
               } else {
                  _item_1.from = _cursor.getString(_cursorIndexOfFrom);
               }

               if (_cursor.isNull(_cursorIndexOfTo)) {
                  _item_1.to = null;
               } else {
                  _item_1.to = _cursor.getString(_cursorIndexOfTo);
               }

               if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                  _item_1.route = null;
               } else {
                  _item_1.route = _cursor.getString(_cursorIndexOfReplyTo);
               }

               if (_cursor.isNull(_cursorIndexOfSubject)) {
                  _item_1.subject = null;
               } else {
                  _item_1.subject = _cursor.getString(_cursorIndexOfSubject);
               }

               if (_cursor.isNull(_cursorIndexOfCc)) {
                  _item_1.cc = null;
               } else {
                  _item_1.cc = _cursor.getString(_cursorIndexOfCc);
               }

               if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                  _item_1.acknowledgement = null;
               } else {
                  _item_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
               }

               if (_cursor.isNull(_cursorIndexOfXCancel)) {
                  _item_1.origin = null;
               } else {
                  _item_1.origin = _cursor.getString(_cursorIndexOfXCancel);
               }

               if (_cursor.isNull(_cursorIndexOfXSource)) {
                  _item_1.fromType = null;
               } else {
                  _item_1.fromType = _cursor.getString(_cursorIndexOfXSource);
               }

               if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _item_1.messageId = null;
               } else {
                  _item_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
               }

               if (_cursor.isNull(_cursorIndexOfMessage)) {
                  _item_1.body = null;
               } else {
                  _item_1.body = _cursor.getString(_cursorIndexOfMessage);
               }

               if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                  _item_1.bulletin = null;
               } else {
                  _item_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
               }

               _item_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
               if (_cursor.isNull(_cursorIndexOfFolder)) {
                  _item_1.mailbox = null;
               } else {
                  _item_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
               }

               _item_1.length = _cursor.getInt(_cursorIndexOfSize);
               _item_1.flags = _cursor.getLong(_cursorIndexOfFlags);
               _item_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
               _item_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
               // Rows are added in the Date order set by ORDER BY.
               _result.add(_item_1);
            }

            this.database.setTransactionSuccessful();
            return _result;
         } finally {
            _cursor.close();
            _statement.release();
         }
      } finally {
         this.database.endTransaction();
      }
   }

   @Override
   public LiveData observeCountByFlags(long flags, long flagsValue) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(rowId) FROM message WHERE Flags & ? = ?", 2);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, flags);
      _argIndex = 2;
      _statement.bindLong(_argIndex, flagsValue);
      // Only the message table is watched, and this callable opens no transaction of its own.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"message" }, false, new Callable() {
         @Override
         public Integer call() {
            Cursor _cursor = DBUtil.query(database, _statement, false, (CancellationSignal)null);

            Integer _count;
            try {
               Integer _result;
               // COUNT returns one row, so the value is null only if that row is missing.
               if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                  _result = _cursor.getInt(0);
               } else {
                  _result = null;
               }

               _count = _result;
            } finally {
               _cursor.close();
            }

            return _count;
         }

         @Override
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public LiveData observeMessageById( String messageId) {
      // A null id binds NULL, which matches nothing and yields an empty list.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE MessageId = ? LIMIT 1", 1);
      if (messageId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, messageId);
      }

      // Watching the attachment tables refreshes the result when attachments of this message
      // change.
      return this.database.getInvalidationTracker().createLiveData((new String[]{"message_attachmententry_join", "attachment", "message"}), true, new Callable() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List call() {
            // The two reads run in one transaction; endTransaction in the outer finally closes it
            // on every path.
            database.beginTransaction();

            try {
               Cursor _cursor = DBUtil.query(database, _statement, true, (CancellationSignal)null);

               try {
                  int _cursorIndexOfMessageRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
                  int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
                  int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
                  int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
                  int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
                  int _cursorIndexOfReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
                  int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
                  int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
                  int _cursorIndexOfXAcknowledge = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
                  int _cursorIndexOfXCancel = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
                  int _cursorIndexOfXSource = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
                  int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
                  int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
                  int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
                  int _cursorIndexOfSeqNum = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
                  int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
                  int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
                  int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
                  int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
                  int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
                  LongSparseArray _collectionAttachmentEntry = new LongSparseArray();

                  while(_cursor.moveToNext()) {
                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     if (_tmpRowId != null) {
                        long _tmpKey = _tmpRowId;
                        if (!_collectionAttachmentEntry.containsKey(_tmpKey)) {
                           _collectionAttachmentEntry.put(_tmpKey, new ArrayList());
                        }
                     }
                  }

                  // Rewind after the id pass so the mapping loop sees the row again.
                  _cursor.moveToPosition(-1);
                  fillAttachments(_collectionAttachmentEntry);
                  ArrayList _result = new ArrayList(_cursor.getCount());

                  while(_cursor.moveToNext()) {
                     Message _item_1;
                     label207: {
                        // For an all-NULL row the wrapper's message is null but it still gets the
                        // attachment list from the map.
                        if (!_cursor.isNull(_cursorIndexOfMessageRowId) || !_cursor.isNull(_cursorIndexOfCallsign) || !_cursor.isNull(_cursorIndexOfDate) || !_cursor.isNull(_cursorIndexOfFrom) || !_cursor.isNull(_cursorIndexOfTo) || !_cursor.isNull(_cursorIndexOfReplyTo) || !_cursor.isNull(_cursorIndexOfSubject) || !_cursor.isNull(_cursorIndexOfCc) || !_cursor.isNull(_cursorIndexOfXAcknowledge) || !_cursor.isNull(_cursorIndexOfXCancel) || !_cursor.isNull(_cursorIndexOfXSource) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfMessage) || !_cursor.isNull(_cursorIndexOfOriginalMessageId) || !_cursor.isNull(_cursorIndexOfSeqNum) || !_cursor.isNull(_cursorIndexOfFolder) || !_cursor.isNull(_cursorIndexOfSize) || !_cursor.isNull(_cursorIndexOfFlags) || !_cursor.isNull(_cursorIndexOfLatitude) || !_cursor.isNull(_cursorIndexOfLongitude)) {
                           _item_1 = new Message();
                           _item_1.sequenceNumber = _cursor.getLong(_cursorIndexOfMessageRowId);
                           if (_cursor.isNull(_cursorIndexOfCallsign)) {
                              _item_1.localId = null;
                           } else {
                              _item_1.localId = _cursor.getString(_cursorIndexOfCallsign);
                           }

                           Long _tmpDate;
                           if (_cursor.isNull(_cursorIndexOfDate)) {
                              _tmpDate = null;
                           } else {
                              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                           }

                           _item_1.date = DatabaseConverters.longToDate(_tmpDate);
                           if (_cursor.isNull(_cursorIndexOfFrom)) {
                              _item_1.from = null;
                           } else {
                              _item_1.from = _cursor.getString(_cursorIndexOfFrom);
                           }

                           if (_cursor.isNull(_cursorIndexOfTo)) {
                              _item_1.to = null;
                           } else {
                              _item_1.to = _cursor.getString(_cursorIndexOfTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfReplyTo)) {
                              _item_1.route = null;
                           } else {
                              _item_1.route = _cursor.getString(_cursorIndexOfReplyTo);
                           }

                           if (_cursor.isNull(_cursorIndexOfSubject)) {
                              _item_1.subject = null;
                           } else {
                              _item_1.subject = _cursor.getString(_cursorIndexOfSubject);
                           }

                           if (_cursor.isNull(_cursorIndexOfCc)) {
                              _item_1.cc = null;
                           } else {
                              _item_1.cc = _cursor.getString(_cursorIndexOfCc);
                           }

                           if (_cursor.isNull(_cursorIndexOfXAcknowledge)) {
                              _item_1.acknowledgement = null;
                           } else {
                              _item_1.acknowledgement = _cursor.getString(_cursorIndexOfXAcknowledge);
                           }

                           if (_cursor.isNull(_cursorIndexOfXCancel)) {
                              _item_1.origin = null;
                           } else {
                              _item_1.origin = _cursor.getString(_cursorIndexOfXCancel);
                           }

                           if (_cursor.isNull(_cursorIndexOfXSource)) {
                              _item_1.fromType = null;
                           } else {
                              _item_1.fromType = _cursor.getString(_cursorIndexOfXSource);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessageId)) {
                              _item_1.messageId = null;
                           } else {
                              _item_1.messageId = _cursor.getString(_cursorIndexOfMessageId);
                           }

                           if (_cursor.isNull(_cursorIndexOfMessage)) {
                              _item_1.body = null;
                           } else {
                              _item_1.body = _cursor.getString(_cursorIndexOfMessage);
                           }

                           if (_cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                              _item_1.bulletin = null;
                           } else {
                              _item_1.bulletin = _cursor.getString(_cursorIndexOfOriginalMessageId);
                           }

                           _item_1.attempts = _cursor.getInt(_cursorIndexOfSeqNum);
                           if (_cursor.isNull(_cursorIndexOfFolder)) {
                              _item_1.mailbox = null;
                           } else {
                              _item_1.mailbox = _cursor.getString(_cursorIndexOfFolder);
                           }

                           _item_1.length = _cursor.getInt(_cursorIndexOfSize);
                           _item_1.flags = _cursor.getLong(_cursorIndexOfFlags);
                           _item_1.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                           _item_1.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                           break label207;
                        }

                        _item_1 = null;
                     }

                     Long _tmpRowId;
                     if (_cursor.isNull(_cursorIndexOfMessageRowId)) {
                        _tmpRowId = null;
                     } else {
                        _tmpRowId = _cursor.getLong(_cursorIndexOfMessageRowId);
                     }

                     ArrayList _tmpAttachmentsCollection_1;
                     if (_tmpRowId != null) {
                        long _tmpKey_1 = _tmpRowId;
                        _tmpAttachmentsCollection_1 = (ArrayList)_collectionAttachmentEntry.get(_tmpKey_1);
                     } else {
                        _tmpAttachmentsCollection_1 = new ArrayList();
                     }

                     MessageWithAttachments _item = new MessageWithAttachments();
                     _item.message = _item_1;
                     _item.setAttachments(_tmpAttachmentsCollection_1);
                     _result.add(_item);
                  }

                  database.setTransactionSuccessful();
                  return _result;
               } finally {
                  _cursor.close();
               }
            } finally {
               database.endTransaction();
            }
         }
      });
   }

   @Override
   public LiveData observeOutboxCount() {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(rowId) FROM message WHERE Flags & 525071 = 3", 0);
      // Only the message table triggers a re-count; changes to attachments do not refresh this
      // value.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"message" }, false, new Callable() {
         @Override
         public Integer call() {
            Cursor _cursor = DBUtil.query(database, _statement, false, (CancellationSignal)null);

            Integer _count;
            try {
               Integer _result;
               if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                  _result = _cursor.getInt(0);
               } else {
                  _result = null;
               }

               _count = _result;
            } finally {
               _cursor.close();
            }

            return _count;
         }

         @Override
         protected void finalize() {
            // Releasing in finalize keeps the bound statement available for every re-count until
            // the callable is collected.
            _statement.release();
         }
      });
   }
}
