package com.prisavia.woad;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database of schema version 5 (the tables the migrations start from) opened at version 10
 * keeps its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private static final String[] VERSION_5 = {
        "CREATE TABLE IF NOT EXISTS `message` (`messageRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Callsign` TEXT, `Date` INTEGER, `From` TEXT, `To` TEXT, `ReplyTo` TEXT, `Subject` TEXT, `Cc` TEXT, `X-Acknowledge` TEXT, `X-Cancel` TEXT, `X-Source` TEXT, `MessageId` TEXT, `Message` TEXT, `OriginalMessageId` TEXT, `SeqNum` INTEGER NOT NULL, `Folder` TEXT, `Size` INTEGER NOT NULL, `Flags` INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS `index_message_messageRowId` ON `message` (`messageRowId`)",
        "CREATE TABLE IF NOT EXISTS `contact` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `To` TEXT, `Cc` TEXT, `Notes` TEXT)",
        "CREATE INDEX IF NOT EXISTS `index_contact_rowid` ON `contact` (`rowid`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_Name` ON `contact` (`Name`)",
        "CREATE VIRTUAL TABLE IF NOT EXISTS `messageFts` USING FTS4(`Message` TEXT, `Subject` TEXT, `From` TEXT, `To` TEXT, `Cc` TEXT, content=`message`)",
        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_UPDATE BEFORE UPDATE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END",
        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_DELETE BEFORE DELETE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END",
        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_UPDATE AFTER UPDATE ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END",
        "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_INSERT AFTER INSERT ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END",
        "CREATE TABLE IF NOT EXISTS `log` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Message` TEXT, `Date` INTEGER, `Level` INTEGER, `Session` TEXT)",
        "CREATE TABLE IF NOT EXISTS `session` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Protocol` TEXT, `State` INTEGER, `ExtendedState` TEXT, `Editable` INTEGER NOT NULL, `AutoConnectPeriod` INTEGER NOT NULL, `AutoConnect` INTEGER NOT NULL, `AutoStart` INTEGER NOT NULL, `Notes` TEXT, `Settings` TEXT, `NextRun` INTEGER NOT NULL, `Default` INTEGER NOT NULL, `ProgressMessage` REAL NOT NULL, `ProgressTotal` REAL NOT NULL, `ProgressIsSending` INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS `tag` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Tag` TEXT)",
        "CREATE INDEX IF NOT EXISTS `index_tag_rowid` ON `tag` (`rowid`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_Tag` ON `tag` (`Tag`)",
        "CREATE TABLE IF NOT EXISTS `message_tagentry_join` (`messageRowId` INTEGER NOT NULL, `tagEntryRowId` INTEGER NOT NULL, PRIMARY KEY(`messageRowId`, `tagEntryRowId`), FOREIGN KEY(`messageRowId`) REFERENCES `message`(`messageRowId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagEntryRowId`) REFERENCES `tag`(`rowid`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX IF NOT EXISTS `index_message_tagentry_join_tagEntryRowId` ON `message_tagentry_join` (`tagEntryRowId`)",
        "CREATE TABLE IF NOT EXISTS `tactical` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Address` TEXT, `Password` TEXT, `Enabled` INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS `index_tactical_rowid` ON `tactical` (`rowid`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_tactical_Address` ON `tactical` (`Address`)",
        "CREATE TABLE IF NOT EXISTS `attachment` (`attachmentRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Folder` TEXT, `Name` TEXT, `Size` INTEGER NOT NULL, `Hash` TEXT)",
        "CREATE INDEX IF NOT EXISTS `index_attachment_attachmentRowId` ON `attachment` (`attachmentRowId`)",
        "CREATE TABLE IF NOT EXISTS `message_attachmententry_join` (`messageRowId` INTEGER NOT NULL, `attachmentRowId` INTEGER NOT NULL, PRIMARY KEY(`messageRowId`, `attachmentRowId`), FOREIGN KEY(`messageRowId`) REFERENCES `message`(`messageRowId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`attachmentRowId`) REFERENCES `attachment`(`attachmentRowId`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX IF NOT EXISTS `index_message_attachmententry_join_attachmentRowId` ON `message_attachmententry_join` (`attachmentRowId`)",
        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'version-5')",
        "INSERT INTO message (MessageId, Subject, Message, SeqNum, Size, Flags) VALUES ('OLD1', 'kept subject', 'kept body', 0, 9, 3)",
        "INSERT INTO session (Name, Protocol, State, Editable, AutoConnectPeriod, AutoConnect, AutoStart, NextRun, `Default`, ProgressMessage, ProgressTotal, ProgressIsSending) VALUES ('Old session', 'TELNET_WINLINK', 2, 1, 60, 0, 0, 0, 0, 0, 0, 0)",
        "INSERT INTO tag (Tag) VALUES ('kept tag')",
        "INSERT INTO contact (Name, `To`) VALUES ('Kept contact', 'K1ABC')",
    };

    @After
    public void closeDatabase() {
        ScreenDriver.closeDatabase();
    }

    private static long count(SupportSQLiteDatabase db, String sql) {
        try (Cursor cursor = db.query(sql)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void versionFiveDatabaseKeepsItsRowsAtVersionTen() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("messages_database"), null);
        for (String sql : VERSION_5) {
            old.execSQL(sql);
        }
        old.setVersion(5);
        old.close();

        // The app opens it as it starts.
        ScreenDriver.closeDatabase();
        AppDatabase database = Robolectric.buildActivity(MainActivity.class).setup().get().getDatabase();
        MessageWithAttachments message = database.messageDao().findMessageWithAttachments("OLD1");
        assertEquals("kept subject", message.message.subject);
        assertEquals("kept body", message.message.body);
        assertEquals(0.0f, message.message.latitude, 0.0f);
        SessionConfig session = (SessionConfig) database.sessionDao().getAll().get(0);
        assertEquals("Old session", session.name);
        assertEquals("TELNET_WINLINK", session.protocol);
        assertEquals(SessionConfig.SessionState.STOPPED, session.state);
        assertEquals(SessionConfig.MessageMode.MESSAGE_TX_AND_RX, session.messageMode);
        assertEquals("kept tag", database.tagDao().findByTag("kept tag").label);
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        assertEquals(1, count(db, "SELECT COUNT(*) FROM contact WHERE Name = 'Kept contact'"));
        assertEquals(10, db.getVersion());
        // the search index still covers the kept message
        assertEquals(1, count(db, "SELECT COUNT(*) FROM messageFts WHERE messageFts MATCH 'kept'"));
    }
}
