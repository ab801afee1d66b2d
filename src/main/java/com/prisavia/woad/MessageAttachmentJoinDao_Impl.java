/*
 * Stores and removes links between a message row and an attachment row in the
 * message_attachmententry_join table through Room. Two adapters are built once in the constructor,
 * and each binds a MessageAttachmentJoin's start to messageRowId and its end to attachmentRowId.
 * insert and delete each wrap one adapter call in its own transaction.
 */
package com.prisavia.woad;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class MessageAttachmentJoinDao_Impl implements MessageAttachmentJoinDao {
    /**
     * Database handle shared by both adapters and used to open each transaction.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertAdapter;
    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    public MessageAttachmentJoinDao_Impl(RoomDatabase theDatabase) {
        database = theDatabase;
        insertAdapter = new EntityInsertionAdapter(theDatabase) {
            @Override
            protected String createQuery() {
                // INSERT OR IGNORE makes SQLite skip a row that breaks a table constraint, such as
                // a duplicate key, instead of failing the insert.
                return "INSERT OR IGNORE INTO `message_attachmententry_join` (`messageRowId`,`attachmentRowId`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                bindEntry(statement, (MessageAttachmentJoin) entity);
            }

            protected void bindEntry(SupportSQLiteStatement statement, MessageAttachmentJoin join) {
                statement.bindLong(1, join.start);
                statement.bindLong(2, join.end);
            }
        };
        deleteAdapter = new EntityDeletionOrUpdateAdapter(theDatabase) {
            @Override
            protected String createQuery() {
                // Both ids must match, so only that one link row is removed. A pair with no
                // matching row deletes nothing.
                return "DELETE FROM `message_attachmententry_join` WHERE `messageRowId` = ? AND `attachmentRowId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                bindEntry(statement, (MessageAttachmentJoin) entity);
            }

            protected void bindEntry(SupportSQLiteStatement statement, MessageAttachmentJoin join) {
                statement.bindLong(1, join.start);
                statement.bindLong(2, join.end);
            }
        };
    }

    public static List emptyList() {
        // Returns the shared immutable empty list from Collections, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void delete(MessageAttachmentJoin messageAttachmentJoin) {
        database.assertNotSuspendingTransaction();
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. An exception from the adapter rolls the delete back.
        database.beginTransaction();
        try {
            deleteAdapter.handle(messageAttachmentJoin);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(MessageAttachmentJoin messageAttachmentJoin) {
        database.assertNotSuspendingTransaction();
        // Uses the same transaction pattern as delete, so a failed insert is rolled back.
        database.beginTransaction();
        try {
            insertAdapter.insert(messageAttachmentJoin);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
