/*
 * Reads and changes the links between messages and tags held in message_tagentry_join, through the
 * RoomDatabase given to the constructor, which the instance methods share. Reading methods bind
 * their arguments once and return LiveData whose query runs again whenever one of its listed
 * tables changes. The two methods that return messages run their query and populateAttachments
 * inside one transaction. A first pass over the cursor collects message ids, populateAttachments
 * fills one attachment list per id with a second query, and a second pass builds each
 * MessageWithAttachments from its row and list. Writing methods expand one placeholder per list
 * element, bind the list before any tag id, and run in their own transaction.
 */
package com.prisavia.woad;




import android.database.Cursor;

import androidx.lifecycle.LiveData;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.collection.LongSparseArray;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;
import java.util.Objects;

/**
 * This class defines the methods for accessing the database functions that work on the `message_tagentry_join`
 * table (note there are other _join tables). This class also defines the methods for accessing the
 * database on functions that relate tags and messages.
 */
@SuppressWarnings("unchecked")
public final class MessageTagDaoImpl  implements MessageTagDao{
    /**
     * Database handle used to compile statements, run queries, open transactions and reach the
     * invalidation tracker that drives the LiveData results.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfMessageTagEntryJoin;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessageTagEntryJoin;

    public MessageTagDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessageTagEntryJoin = new EntityInsertionAdapter(__db) {
            @Override
            protected String createQuery() {
                // OR IGNORE makes SQLite skip, without an error, a pair that would break a
                // constraint on the table instead of aborting the insert.
                return "INSERT OR IGNORE INTO `message_tagentry_join` (`messageRowId`,`tagEntryRowId`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object value) {
                Objects.requireNonNull(value);
                bindEntity(statement, null);
            }

            // Binding this entity is not supported; always throws.
            protected void bindEntity(SupportSQLiteStatement statement, MessageTagEntryJoin value) {
                throw null;
            }
        };
        this.__deletionAdapterOfMessageTagEntryJoin = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            protected String createQuery() {
                // Matches on both ids, so other tags of the same message and other messages with
                // the same tag are left in place.
                return "DELETE FROM `message_tagentry_join` WHERE `messageRowId` = ? AND `tagEntryRowId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object value) {
                Objects.requireNonNull(value);
                bindEntity(statement, null);
            }

            // Binding this entity is not supported; always throws.
            protected void bindEntity(SupportSQLiteStatement statement, MessageTagEntryJoin value) {
                throw null;
            }

        };
    }

    /**
     * Hands out the shared immutable Collections.EMPTY_LIST as a raw List; adding to it throws
     * UnsupportedOperationException, so a caller that wants to append must copy it first.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns LiveData of the messages that carry the tag with row id id and whose messageFts
     * entry matches the full-text text keyWords, each paired with its attachments. The statement
     * is acquired and bound here only once; the Callable runs it again on every change, and
     * finalize returns it to the pool.
     */
    @Override
    public LiveData findByKey(long id, String keyWords) {
        final int _inputSize = 2;
        // The FTS subquery yields matching rowids, which join to message on messageRowId; the join
        // table and tag then narrow the result to the given tag. Flags & 256 == 0 groups as (Flags
        // & 256) == 0 in SQLite and drops any message with that bit set, as in findById and
        // countEntries, so changing the bit means changing all three. Placeholder 1 is the MATCH
        // text and placeholder 2 the tag id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT message.* FROM message INNER JOIN (SELECT messageFts.rowid FROM messageFts WHERE messageFts MATCH ?) AS messageFts_subset ON messageFts_subset.rowid = message.messageRowId INNER JOIN message_tagentry_join ON message_tagentry_join.messageRowId = message.messageRowId INNER JOIN tag ON tag.rowId = message_tagentry_join.tagEntryRowId WHERE tag.rowid = ? AND Flags & 256 == 0", _inputSize);
        int _argIndex = 1;
        // A null keyWords is bound as SQL NULL rather than failing at bind time.
        if (keyWords == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyWords);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, id);
        // A write to any of these six tables, including the attachment tables read by
        // populateAttachments, makes the tracker run call() again; the true argument marks the
        // computation as one that opens a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"message_attachmententry_join", "attachment", "message", "messageFts", "message_tagentry_join", "tag"}, true, new Callable<List<MessageWithAttachments>>() {
            @Override
            public List<MessageWithAttachments> call() throws Exception {
                // The message query and the attachment query in populateAttachments must see the
                // same data; the transaction keeps a write that lands between them from pairing a
                // message with attachments from another state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        // Columns are looked up by name because the query selects message.*, so
                        // their positions follow the table definition; a missing column throws
                        // IllegalArgumentException here instead of filling wrong fields later.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
                        final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
                        final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
                        final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
                        final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
                        final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
                        final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
                        final int _cursorIndexOfAcknowledgement = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
                        final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
                        final int _cursorIndexOfFromType = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
                        final int _cursorIndexOfBulletin = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
                        final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
                        final int _cursorIndexOfMailbox = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
                        final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
                        final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
                        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
                        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
                        // First pass: one empty list per distinct non-null messageRowId. The
                        // containsKey check keeps a message that appears on several rows from
                        // getting a second list, so those rows later share one list.
                        final LongSparseArray _collectionAttachmentEntries = new LongSparseArray();
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            }
                            if (_tmpKey != null) {
                                if (!_collectionAttachmentEntries.containsKey(_tmpKey)) {
                                    _collectionAttachmentEntries.put(_tmpKey, new ArrayList<AttachmentEntry>());
                                }
                            }
                        }
                        // The first pass left the cursor after the last row; without moving back
                        // to before the first row, the second loop would see no rows and the
                        // result would always be empty.
                        _cursor.moveToPosition(-1);
                        // Must run before the second pass: it fills the lists already stored in
                        // the map, and the second pass hands those same list objects to the
                        // results.
                        populateAttachments(_collectionAttachmentEntries);
                        // Second pass: one MessageWithAttachments per cursor row, in cursor order,
                        // with the list sized from the row count up front.
                        final List<MessageWithAttachments> _result = new ArrayList<MessageWithAttachments>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final Message _item;
                            final boolean _tmp;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                // A row yields a null message only when messageRowId and every
                                // other mapped column are NULL; a non-null id always leads to a
                                // new Message.
                                _tmp = _cursor.isNull(_cursorIndexOfCallsign) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfFrom) && _cursor.isNull(_cursorIndexOfTo) && _cursor.isNull(_cursorIndexOfRoute) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfAcknowledgement) && _cursor.isNull(_cursorIndexOfOrigin) && _cursor.isNull(_cursorIndexOfFromType) && _cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfBulletin) && _cursor.isNull(_cursorIndexOfAttempts) && _cursor.isNull(_cursorIndexOfMailbox) && _cursor.isNull(_cursorIndexOfLength) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude);
                            } else {
                                _tmp = false;
                            }
                            if (_tmp) {
                                _item = null;
                            } else {
                                _item = new Message();
                                // Column names and field names differ here, for example Callsign
                                // to localId, SeqNum to attempts and Folder to mailbox. This block,
                                // the matching one in countEntries and MessageDaoImpl use the same
                                // mapping, so a renamed column must be changed in all of them.
                                _item.sequenceNumber = _cursor.getLong(_cursorIndexOfId);
                                if (_cursor.isNull(_cursorIndexOfCallsign)) {
                                    _item.localId = null;
                                } else {
                                    _item.localId = _cursor.getString(_cursorIndexOfCallsign);
                                }
                                final Date _tmpDate;
                                final Long _tmp_1;
                                if (_cursor.isNull(_cursorIndexOfDate)) {
                                    _tmp_1 = null;
                                } else {
                                    _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                                }
                                _tmpDate = DatabaseConverters.longToDate(_tmp_1);
                                _item.date = _tmpDate;
                                if (_cursor.isNull(_cursorIndexOfFrom)) {
                                    _item.from = null;
                                } else {
                                    _item.from = _cursor.getString(_cursorIndexOfFrom);
                                }
                                if (_cursor.isNull(_cursorIndexOfTo)) {
                                    _item.to = null;
                                } else {
                                    _item.to = _cursor.getString(_cursorIndexOfTo);
                                }
                                if (_cursor.isNull(_cursorIndexOfRoute)) {
                                    _item.route = null;
                                } else {
                                    _item.route = _cursor.getString(_cursorIndexOfRoute);
                                }
                                if (_cursor.isNull(_cursorIndexOfSubject)) {
                                    _item.subject = null;
                                } else {
                                    _item.subject = _cursor.getString(_cursorIndexOfSubject);
                                }
                                if (_cursor.isNull(_cursorIndexOfCc)) {
                                    _item.cc = null;
                                } else {
                                    _item.cc = _cursor.getString(_cursorIndexOfCc);
                                }
                                if (_cursor.isNull(_cursorIndexOfAcknowledgement)) {
                                    _item.acknowledgement = null;
                                } else {
                                    _item.acknowledgement = _cursor.getString(_cursorIndexOfAcknowledgement);
                                }
                                if (_cursor.isNull(_cursorIndexOfOrigin)) {
                                    _item.origin = null;
                                } else {
                                    _item.origin = _cursor.getString(_cursorIndexOfOrigin);
                                }
                                if (_cursor.isNull(_cursorIndexOfFromType)) {
                                    _item.fromType = null;
                                } else {
                                    _item.fromType = _cursor.getString(_cursorIndexOfFromType);
                                }
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _item.messageId = null;
                                } else {
                                    _item.messageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _item.body = null;
                                } else {
                                    _item.body = _cursor.getString(_cursorIndexOfBody);
                                }
                                if (_cursor.isNull(_cursorIndexOfBulletin)) {
                                    _item.bulletin = null;
                                } else {
                                    _item.bulletin = _cursor.getString(_cursorIndexOfBulletin);
                                }
                                _item.attempts = _cursor.getInt(_cursorIndexOfAttempts);
                                if (_cursor.isNull(_cursorIndexOfMailbox)) {
                                    _item.mailbox = null;
                                } else {
                                    _item.mailbox = _cursor.getString(_cursorIndexOfMailbox);
                                }
                                _item.length = _cursor.getInt(_cursorIndexOfLength);
                                // Flags is read whole as a long; the query has already removed
                                // rows with bit 256 set, so each message built here has that bit
                                // clear.
                                _item.flags = _cursor.getLong(_cursorIndexOfFlags);
                                _item.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                                _item.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                            }
                            final ArrayList<AttachmentEntry> _tmpAttachmentsCollection;
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                            }
                            // A row with an id takes the list that populateAttachments filled; a
                            // row with a null id was never put in the map, so it gets a fresh
                            // empty list instead of null.
                            if (_tmpKey_1 != null) {
                                _tmpAttachmentsCollection = (ArrayList<AttachmentEntry>) _collectionAttachmentEntries.get(_tmpKey_1);
                            } else {
                                _tmpAttachmentsCollection = new ArrayList<AttachmentEntry>();
                            }
                            final MessageWithAttachments _item_1 = new MessageWithAttachments();
                            _item_1.message = _item;
                            _item_1.setAttachments(_tmpAttachmentsCollection);
                            _result.add(_item_1);
                        }
                        // Marked successful only after every row is built; an exception before
                        // this point closes the cursor in the inner finally and lets
                        // endTransaction roll back.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // The statement has to stay bound for every rerun while the LiveData lives, so it
                // goes back to the pool only when the Callable is garbage-collected.
                _statement.release();
            }
        });
    }

    /**
     * Does the same work as populateAttachments but returns Unit.INSTANCE, so it can be used where the
     * batching callback expects a value.
     */
    private Unit populateAttachmentsAsUnit(final LongSparseArray _map) {
        populateAttachments(_map);
        return Unit.INSTANCE;
    }
    /**
     * Fills the lists already stored in _map, keyed by messageRowId, with the attachments joined
     * to each message through message_attachmententry_join. It appends in place, returns nothing
     * and opens no transaction, so callers that need a consistent read wrap it in their own, as
     * findByKey and countEntries do. Example: keys 7 and 9 build IN (?,?) bound to 7 and 9, and an
     * attachment linked to message 9 is appended to the list under key 9.
     */
    @SuppressWarnings("unchecked")
    private void populateAttachments(final LongSparseArray _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Too many keys for one query; process in batches.
        if (_map.size() > 999) {
            // RelationUtil splits the map into smaller maps and passes each to
            // populateAttachmentsAsUnit, so each chunk takes the single-query path below, and the
            // attachments end up in the lists of the original map.
            RelationUtil.recursiveFetchLongSparseArray(_map, true, map -> populateAttachmentsAsUnit((LongSparseArray) map));
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The junction's messageRowId is selected last, as column 5, so each attachment row can be
        // routed back to its message; an attachment linked to two requested messages yields one
        // row, and one entry, per link.
        _stringBuilder.append("SELECT `attachment`.`attachmentRowId` AS `attachmentRowId`,`attachment`.`Folder` AS `Folder`,`attachment`.`Name` AS `Name`,`attachment`.`Size` AS `Size`,`attachment`.`Hash` AS `Hash`,_junction.`messageRowId` FROM `message_attachmententry_join` AS _junction INNER JOIN `attachment` ON (_junction.`attachmentRowId` = `attachment`.`attachmentRowId`) WHERE _junction.`messageRowId` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's key order, one per placeholder, from index 1; the
        // placeholder count came from the same map size, so the two agree.
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // Fixed indices work because the SELECT above names its columns in this order;
            // reordering that list means changing these constants.
            final int _itemKeyIndex = 5;
            final int _cursorIndexOfattachmentRowId = 0;
            final int _cursorIndexOfFolder = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfSize = 3;
            final int _cursorIndexOfHash = 4;
            while (_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A key with no list in the map yields null, and that row is skipped rather than
                // causing a NullPointerException.
                final ArrayList<AttachmentEntry> _tmpRelation = (ArrayList<AttachmentEntry>) _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final AttachmentEntry _item_1;
                    _item_1 = new AttachmentEntry();
                    _item_1.rowId = _cursor.getLong(_cursorIndexOfattachmentRowId);
                    // Column names and AttachmentEntry fields differ: Folder fills uuid, Name
                    // fileName, Size fileSize and Hash contentType.
                    if (_cursor.isNull(_cursorIndexOfFolder)) {
                        _item_1.uuid = null;
                    } else {
                        _item_1.uuid = _cursor.getString(_cursorIndexOfFolder);
                    }
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _item_1.fileName = null;
                    } else {
                        _item_1.fileName = _cursor.getString(_cursorIndexOfName);
                    }
                    _item_1.fileSize = _cursor.getLong(_cursorIndexOfSize);
                    if (_cursor.isNull(_cursorIndexOfHash)) {
                        _item_1.contentType = null;
                    } else {
                        _item_1.contentType = _cursor.getString(_cursorIndexOfHash);
                    }
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns LiveData of how many join rows link messages to the tag with row id id, leaving out
     * messages with bit 256 of Flags set. It counts message.messageRowId over the joined rows
     * without DISTINCT, so a message linked to the tag by two join rows counts twice.
     */
    @Override
    public LiveData findById(long id) {
        final String _sql = "SELECT COUNT(message.messageRowId) FROM message INNER JOIN message_tagentry_join ON message_tagentry_join.messageRowId = message.messageRowId INNER JOIN tag ON tag.rowId = message_tagentry_join.tagEntryRowId WHERE tag.rowid = ? AND Flags & 256 == 0";
        final int _argCount = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Only these three tables are watched; false means no transaction is needed, since the
        // work is a single statement.
        return __db.getInvalidationTracker().createLiveData(new String[] {"message", "message_tagentry_join", "tag"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // A COUNT without GROUP BY returns one row, so a tag with no matching message
                    // emits 0.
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
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Deletes the links between the tag with row id id and each message in entryIds that still has
     * a row in message; links to other tags stay. Example: entryIds [4, 5] and id 2 build IN
     * (?,?)) AND tagEntryRowId=? and bind 4, 5, then 2, removing the pairs (4,2) and (5,2) if
     * present.
     */
    @Override
    public void updateEntries(long id, List<Long> entryIds) {
        // Room rejects this blocking call when it is made from inside the coroutine context of a
        // suspending transaction.
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM message_tagentry_join WHERE messageRowId IN (SELECT messageRowId FROM message WHERE messageRowId IN (");
        // A null list still gets one placeholder, bound to NULL below; IN (NULL) matches no row,
        // so a null list deletes nothing instead of producing malformed SQL.
        final int _inputSize = (entryIds == null) ? 1 : entryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append("))");
        _stringBuilder.append(" AND tagEntryRowId=");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (entryIds == null) {
            _stmt.bindNull(_argIndex);
        } else {
            for (Long _item : entryIds) {
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        // The tag id goes right after the list: index n + 1 for n elements, or 2 for a null list,
        // whose single NULL took index 1.
        _argIndex = 1 + _inputSize;
        _stmt.bindLong(_argIndex, id);
        // A failure before setTransactionSuccessful makes endTransaction roll the delete back.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Links each message in entryIds that exists in message to every tag, adding only the
     * message-tag pairs not already in message_tagentry_join; no row is removed. Example: entryIds
     * [3] with tags 1 and 2, where (3,1) is already stored, inserts only (3,2). A null list binds
     * one NULL, matches no message and inserts nothing.
     */
    @Override
    public void deleteEntries(List<Long> entryIds) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The INSERT names no columns, so the two selected columns fill the table's columns in
        // declared order; the table must keep messageRowId before tagEntryRowId for each pair to
        // land the right way round. FROM message, tag is a cross join, so each listed message
        // pairs with every tag row.
        _stringBuilder.append("INSERT INTO message_tagentry_join SELECT message.messageRowId AS messageRowId, tag.rowid AS tagEntryRowId FROM message, tag WHERE messageRowId IN (");
        final int _inputSize = (entryIds == null) ? 1 : entryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // EXCEPT drops pairs already in the table and also collapses duplicates in the selected
        // set, so the plain INSERT never meets an existing pair from this statement.
        _stringBuilder.append(") EXCEPT SELECT messageRowId, tagEntryRowId FROM message_tagentry_join");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (entryIds == null) {
            _stmt.bindNull(_argIndex);
        } else {
            for (Long _item : entryIds) {
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        __db.beginTransaction();
        try {
            // The whole INSERT ... SELECT runs as one statement, so either every selected pair is
            // added or, on failure, the rollback removes them all.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Links the tag with row id id to each message in entryIds that exists in message, skipping
     * pairs already present. Example: entryIds [3, 4] and id 2, with (3,2) already stored, inserts
     * only (4,2); placeholders 1 and 2 take 3 and 4, and placeholder 3 takes 2.
     */
    @Override
    public void insertEntries(long id, List<Long> entryIds) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("INSERT INTO message_tagentry_join SELECT message.messageRowId AS messageRowId, tag.rowid AS tagEntryRowId FROM message, tag WHERE messageRowId IN (");
        final int _inputSize = (entryIds == null) ? 1 : entryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND tagEntryRowId=");
        _stringBuilder.append("?");
        // As in deleteEntries, EXCEPT removes pairs already linked and duplicates, so a message
        // listed twice or already tagged adds nothing new.
        _stringBuilder.append(" EXCEPT SELECT messageRowId, tagEntryRowId FROM message_tagentry_join");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (entryIds == null) {
            _stmt.bindNull(_argIndex);
        } else {
            for (Long _item : entryIds) {
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        // The tag id follows the list at index n + 1, or 2 when entryIds is null.
        _argIndex = 1 + _inputSize;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns LiveData of all messages linked to the tag with row id id and with bit 256 of Flags
     * clear, each paired with its attachments. It runs the same steps as findByKey without the
     * full-text filter, so its only placeholder is the tag id.
     */
    @Override
    public LiveData countEntries(long id) {
        final String _sql = "SELECT message.* FROM message INNER JOIN message_tagentry_join ON message_tagentry_join.messageRowId = message.messageRowId INNER JOIN tag ON tag.rowId = message_tagentry_join.tagEntryRowId WHERE tag.rowid = ? AND Flags & 256 == 0";
        final int _argCount = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // messageFts is absent from this list because the query never reads it; the attachment
        // tables are present because populateAttachments reads them inside the same call.
        return __db.getInvalidationTracker().createLiveData(new String[] {"message_attachmententry_join", "attachment", "message", "message_tagentry_join", "tag"}, true, new Callable<List<MessageWithAttachments>>() {
            @Override
            public List<MessageWithAttachments> call() throws Exception {
                __db.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageRowId");
                        final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "Callsign");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
                        final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "From");
                        final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "To");
                        final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "ReplyTo");
                        final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
                        final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "Cc");
                        final int _cursorIndexOfAcknowledgement = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Acknowledge");
                        final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Cancel");
                        final int _cursorIndexOfFromType = CursorUtil.getColumnIndexOrThrow(_cursor, "X-Source");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "MessageId");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
                        final int _cursorIndexOfBulletin = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalMessageId");
                        final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "SeqNum");
                        final int _cursorIndexOfMailbox = CursorUtil.getColumnIndexOrThrow(_cursor, "Folder");
                        final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
                        final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "Flags");
                        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Latitude");
                        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Longitude");
                        final LongSparseArray _collectionAttachmentEntries = new LongSparseArray();
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            }
                            if (_tmpKey != null) {
                                if (!_collectionAttachmentEntries.containsKey(_tmpKey)) {
                                    _collectionAttachmentEntries.put(_tmpKey, new ArrayList<AttachmentEntry>());
                                }
                            }
                        }
                        // Moves back to before the first row so the build loop sees every row
                        // again after the id-collecting pass.
                        _cursor.moveToPosition(-1);
                        // Fills the per-message lists, in one or more extra queries, while the
                        // transaction is still open and before any result is built.
                        populateAttachments(_collectionAttachmentEntries);
                        final List<MessageWithAttachments> _result = new ArrayList<MessageWithAttachments>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final Message _item;
                            final boolean _tmp;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmp = _cursor.isNull(_cursorIndexOfCallsign) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfFrom) && _cursor.isNull(_cursorIndexOfTo) && _cursor.isNull(_cursorIndexOfRoute) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfAcknowledgement) && _cursor.isNull(_cursorIndexOfOrigin) && _cursor.isNull(_cursorIndexOfFromType) && _cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfBulletin) && _cursor.isNull(_cursorIndexOfAttempts) && _cursor.isNull(_cursorIndexOfMailbox) && _cursor.isNull(_cursorIndexOfLength) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude);
                            } else {
                                _tmp = false;
                            }
                            if (_tmp) {
                                _item = null;
                            } else {
                                _item = new Message();
                                _item.sequenceNumber = _cursor.getLong(_cursorIndexOfId);
                                if (_cursor.isNull(_cursorIndexOfCallsign)) {
                                    _item.localId = null;
                                } else {
                                    _item.localId = _cursor.getString(_cursorIndexOfCallsign);
                                }
                                final Date _tmpDate;
                                final Long _tmp_1;
                                if (_cursor.isNull(_cursorIndexOfDate)) {
                                    _tmp_1 = null;
                                } else {
                                    _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                                }
                                _tmpDate = DatabaseConverters.longToDate(_tmp_1);
                                _item.date = _tmpDate;
                                if (_cursor.isNull(_cursorIndexOfFrom)) {
                                    _item.from = null;
                                } else {
                                    _item.from = _cursor.getString(_cursorIndexOfFrom);
                                }
                                if (_cursor.isNull(_cursorIndexOfTo)) {
                                    _item.to = null;
                                } else {
                                    _item.to = _cursor.getString(_cursorIndexOfTo);
                                }
                                if (_cursor.isNull(_cursorIndexOfRoute)) {
                                    _item.route = null;
                                } else {
                                    _item.route = _cursor.getString(_cursorIndexOfRoute);
                                }
                                if (_cursor.isNull(_cursorIndexOfSubject)) {
                                    _item.subject = null;
                                } else {
                                    _item.subject = _cursor.getString(_cursorIndexOfSubject);
                                }
                                if (_cursor.isNull(_cursorIndexOfCc)) {
                                    _item.cc = null;
                                } else {
                                    _item.cc = _cursor.getString(_cursorIndexOfCc);
                                }
                                if (_cursor.isNull(_cursorIndexOfAcknowledgement)) {
                                    _item.acknowledgement = null;
                                } else {
                                    _item.acknowledgement = _cursor.getString(_cursorIndexOfAcknowledgement);
                                }
                                if (_cursor.isNull(_cursorIndexOfOrigin)) {
                                    _item.origin = null;
                                } else {
                                    _item.origin = _cursor.getString(_cursorIndexOfOrigin);
                                }
                                if (_cursor.isNull(_cursorIndexOfFromType)) {
                                    _item.fromType = null;
                                } else {
                                    _item.fromType = _cursor.getString(_cursorIndexOfFromType);
                                }
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _item.messageId = null;
                                } else {
                                    _item.messageId = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_cursor.isNull(_cursorIndexOfBody)) {
                                    _item.body = null;
                                } else {
                                    _item.body = _cursor.getString(_cursorIndexOfBody);
                                }
                                if (_cursor.isNull(_cursorIndexOfBulletin)) {
                                    _item.bulletin = null;
                                } else {
                                    _item.bulletin = _cursor.getString(_cursorIndexOfBulletin);
                                }
                                _item.attempts = _cursor.getInt(_cursorIndexOfAttempts);
                                if (_cursor.isNull(_cursorIndexOfMailbox)) {
                                    _item.mailbox = null;
                                } else {
                                    _item.mailbox = _cursor.getString(_cursorIndexOfMailbox);
                                }
                                _item.length = _cursor.getInt(_cursorIndexOfLength);
                                _item.flags = _cursor.getLong(_cursorIndexOfFlags);
                                _item.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
                                _item.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
                            }
                            final ArrayList<AttachmentEntry> _tmpAttachmentsCollection;
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                            }
                            // Rows sharing a messageRowId receive the same list object; rows with
                            // a null id each get their own empty list.
                            if (_tmpKey_1 != null) {
                                _tmpAttachmentsCollection = (ArrayList<AttachmentEntry>) _collectionAttachmentEntries.get(_tmpKey_1);
                            } else {
                                _tmpAttachmentsCollection = new ArrayList<AttachmentEntry>();
                            }
                            final MessageWithAttachments _item_1 = new MessageWithAttachments();
                            _item_1.message = _item;
                            _item_1.setAttachments(_tmpAttachmentsCollection);
                            _result.add(_item_1);
                        }
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns LiveData with one entry per tag telling whether the messages in ids carry it:
     * checkState 1 when every listed message that exists has the tag, 0 when none does, -1 when
     * only some do. Example: ids [3, 4]; a tag linked to both gives 1, a tag linked only to 3
     * gives -1, and an unlinked tag gives 0.
     */
    @Override
    public LiveData findAllByIds(List<Long> ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The CASE compares the number of distinct listed messages linked to this tag with the
        // number of listed ids found in message. WHEN 0 is tested first, so when no listed id
        // exists both counts are 0 and the state is 0, not 1. Ids missing from message drop out of
        // both counts, and repeated ids count once.
        _stringBuilder.append("SELECT (CASE COUNT(DISTINCT message_subset.messageRowId) WHEN 0 THEN 0 WHEN (SELECT COUNT(*) FROM message WHERE message.messageRowId IN (");
        final int _inputSize = (ids == null) ? 1 : ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // Both LEFT JOINs keep tags with no links; their message_subset ids are NULL and COUNT
        // ignores them, giving 0. GROUP BY tagId folds each tag's links into one row.
        _stringBuilder.append(")) THEN 1 ELSE -1 END) AS checkState, tag.rowid AS tagId, tag.Tag AS tagName FROM tag LEFT JOIN (SELECT * FROM message_tagentry_join) AS subset ON tag.rowid=subset.tagEntryRowId LEFT JOIN (SELECT messageRowId FROM message WHERE message.messageRowId IN (");
        final int _inputSize_1 = (ids == null) ? 1 : ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")) AS message_subset ON subset.messageRowId = message_subset.messageRowId GROUP BY tagId");
        final String _sql = _stringBuilder.toString();
        // The id list appears twice in the SQL, so it is bound twice: at indices 1 to n for the
        // CASE subquery, then at n + 1 to 2n for message_subset; a null list takes one NULL in
        // each spot.
        final int _argCount = _inputSize_1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        if (ids == null) {
            _statement.bindNull(_argIndex);
        } else {
            for (Long _item : ids) {
                if (_item == null) {
                    _statement.bindNull(_argIndex);
                } else {
                    _statement.bindLong(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        // Restarts at n + 1, where the first loop also stopped; this copy comes second because its
        // placeholders come later in the text.
        _argIndex = 1 + _inputSize;
        if (ids == null) {
            _statement.bindNull(_argIndex);
        } else {
            for (Long _item_1 : ids) {
                if (_item_1 == null) {
                    _statement.bindNull(_argIndex);
                } else {
                    _statement.bindLong(_argIndex, _item_1);
                }
                _argIndex++;
            }
        }
        // A single statement with no transaction; writes to message, tag or the join table make it
        // run again.
        return __db.getInvalidationTracker().createLiveData(new String[] {"message", "tag", "message_tagentry_join"}, false, new Callable<List<MessageTagDao.QueryParams>>() {
            @Override
            public List<MessageTagDao.QueryParams> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<MessageTagDao.QueryParams> _result = new ArrayList<MessageTagDao.QueryParams>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MessageTagDao.QueryParams _item;
                        final int _tmpEntryId;
                        // Columns are read by position in SELECT order: checkState goes to limit,
                        // tagId to timestamp and tagName to text, with a NULL tag name kept as
                        // null.
                        _tmpEntryId = _cursor.getInt(0);
                        final long _tmpParentId;
                        _tmpParentId = _cursor.getLong(1);
                        final String _tmpEntryKey;
                        if (_cursor.isNull(2)) {
                            _tmpEntryKey = null;
                        } else {
                            _tmpEntryKey = _cursor.getString(2);
                        }
                        _item = new MessageTagDao.QueryParams();
                        _item.limit = _tmpEntryId;
                        _item.timestamp = _tmpParentId;
                        _item.text = _tmpEntryKey;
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

    /**
     * Deletes every tag link of each message in entryIds that has a row in message, whatever the
     * tag; unlike updateEntries no tag id is bound. A null list binds one NULL, matches nothing
     * and deletes nothing.
     */
    @Override
    public void removeEntries(List<Long> entryIds) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The subquery limits the ids to messages still present in message, so a listed id whose
        // message row is gone keeps its join rows; updateEntries filters the same way.
        _stringBuilder.append("DELETE FROM message_tagentry_join WHERE messageRowId IN (SELECT messageRowId FROM message WHERE messageRowId IN (");
        final int _inputSize = (entryIds == null) ? 1 : entryIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append("))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (entryIds == null) {
            _stmt.bindNull(_argIndex);
        } else {
            for (Long _item : entryIds) {
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
