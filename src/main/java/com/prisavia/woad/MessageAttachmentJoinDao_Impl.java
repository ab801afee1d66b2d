package com.prisavia.woad;

import room.Database;
import room.DeleteAdapter;
import room.InsertAdapter;

import sqlite.Statement;

import java.util.Collections;
import java.util.List;

/**
 * Persists message-to-attachment links. Each insert or delete runs in its own transaction.
 */
public final class MessageAttachmentJoinDao_Impl implements MessageAttachmentJoinDao {
    private final Database database;
    private final InsertAdapter insertAdapter;
    private final DeleteAdapter deleteAdapter;

    public MessageAttachmentJoinDao_Impl(Database theDatabase) {
        database = theDatabase;
        insertAdapter = new InsertAdapter(theDatabase) {
            @Override
            protected String createQuery() {
                // OR IGNORE means a row that would violate a table constraint is skipped silently
                // instead of raising an error.
                return "INSERT OR IGNORE INTO `message_attachmententry_join` (`messageRowId`,`attachmentRowId`) VALUES (?,?)";
            }

            @Override
            protected void bind(Statement statement, Object entity) {
                bindEntry(statement, (MessageAttachmentJoin) entity);
            }

            protected void bindEntry(Statement statement, MessageAttachmentJoin join) {
                // Bind indexes are 1-based and must follow the column order of the placeholders.
                statement.bindLong(1, join.messageRowId);
                statement.bindLong(2, join.attachmentRowId);
            }
        };
        deleteAdapter = new DeleteAdapter(theDatabase) {
            @Override
            protected String createQuery() {
                // Removes only the row that matches both ids. A pair that is not stored deletes
                // nothing.
                return "DELETE FROM `message_attachmententry_join` WHERE `messageRowId` = ? AND `attachmentRowId` = ?";
            }

            @Override
            protected void bind(Statement statement, Object entity) {
                bindEntry(statement, (MessageAttachmentJoin) entity);
            }

            protected void bindEntry(Statement statement, MessageAttachmentJoin join) {
                statement.bindLong(1, join.messageRowId);
                statement.bindLong(2, join.attachmentRowId);
            }
        };
    }

    public static List getRequiredConverters() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void delete(MessageAttachmentJoin messageAttachmentJoin) {
        // If the adapter throws, setTransactionSuccessful is never reached, so endTransaction
        // rolls the work back.
        database.assertNotSuspendingTransaction();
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
        database.beginTransaction();
        try {
            insertAdapter.insert(messageAttachmentJoin);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
