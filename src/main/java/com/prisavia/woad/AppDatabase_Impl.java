/*
 * Backs the app's Room database with fourteen SQLite tables, and hands out one DAO object for each
 * of twelve DAO types. createOpenHelper builds a RoomOpenHelper whose delegate does the schema
 * work. On a new file it runs createAllTables and onCreate. On an older file, migrations run
 * between onPreMigrate and onPostMigrate. onValidateSchema then compares every table with what the
 * code expects, and onOpen turns on foreign keys and starts change tracking. The table names
 * appear again in dropAllTables, onValidateSchema, clearAllTables and createInvalidationTracker,
 * so a table added or renamed in one place must change in all of them. Each DAO accessor builds
 * its object on first use and returns that same object to every thread afterwards.
 */
package com.prisavia.woad;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class. Its only state is the twelve cached DAO fields below; the SQL and the
 * checks live in the anonymous delegate inside createOpenHelper.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each cached DAO field stays null until its accessor first runs. The fields are volatile so
   * that the unlocked null check in an accessor sees an instance that another thread wrote while
   * holding the lock.
   */
  private volatile MessageDao cachedMessageDao;

  private volatile LogDao cachedLogDao;

  private volatile CatalogQueryDao cachedCatalogQueryDao;

  private volatile MessageTagDao cachedMessageTagDao;

  private volatile TerminalLogDao cachedTerminalLogDao;

  private volatile SessionDao cachedSessionDao;

  private volatile TacticalAddressDao cachedTacticalAddressDao;

  private volatile AttachmentDao cachedAttachmentDao;

  private volatile ContactDao cachedContactDao;

  private volatile ChannelRepository cachedChannelRepository;

  private volatile TagDao cachedTagDao;

  private volatile MessageAttachmentJoinDao cachedMessageAttachmentJoinDao;

  /**
   * Builds the helper that opens the database file; DatabaseConfiguration supplies the context,
   * the file name and the factory that creates the helper.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 10 passed to the delegate is the schema version. RoomOpenHelper compares it with the
    // file's stored version to choose between creating the schema, running migrations, or dropping
    // and recreating everything when destructive migration is allowed.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // messageRowId is declared INTEGER PRIMARY KEY, so in SQLite it is the rowid itself. That
        // is why the FTS triggers can use rowid while the join tables reference messageRowId: both
        // name the same value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`messageRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Callsign` TEXT, `Date` INTEGER, `From` TEXT, `To` TEXT, `ReplyTo` TEXT, `Subject` TEXT, `Cc` TEXT, `X-Acknowledge` TEXT, `X-Cancel` TEXT, `X-Source` TEXT, `MessageId` TEXT, `Message` TEXT, `OriginalMessageId` TEXT, `SeqNum` INTEGER NOT NULL, `Folder` TEXT, `Size` INTEGER NOT NULL, `Flags` INTEGER NOT NULL, `Latitude` REAL NOT NULL, `Longitude` REAL NOT NULL)");
        // This index covers a column that is already the primary key. onValidateSchema lists it
        // too, so dropping it here without dropping it there would fail validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_messageRowId` ON `message` (`messageRowId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `To` TEXT, `Cc` TEXT, `Notes` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_rowid` ON `contact` (`rowid`)");
        // The unique index rejects a second contact with the same Name. Several rows may still
        // have a NULL Name, because SQLite treats NULLs as distinct in a unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_Name` ON `contact` (`Name`)");
        // messageFts is an external-content FTS4 table: it holds only the search index and reads
        // the text from message by docid, which equals message's rowid. The index is therefore
        // only as current as the four triggers below keep it.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `messageFts` USING FTS4(`Message` TEXT, `Subject` TEXT, `From` TEXT, `To` TEXT, `Cc` TEXT, content=`message`)");
        // The old index entry must be removed before the row changes, because an external-content
        // FTS4 delete looks up the old text in message; after the update or delete, that text is
        // gone.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_UPDATE BEFORE UPDATE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_DELETE BEFORE DELETE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END");
        // An update is indexed as a delete followed by an insert. For example, editing the Subject
        // of row 7 first drops docid 7 through the BEFORE UPDATE trigger, then re-adds docid 7
        // here with the new Subject.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_UPDATE AFTER UPDATE ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END");
        // Every new message gets its five searchable columns indexed under its own rowid.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_INSERT AFTER INSERT ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END");
        // The log table has no indexes and no foreign keys; its Session column is plain text and
        // is not linked to the session table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `log` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Message` TEXT, `Date` INTEGER, `Level` INTEGER, `Session` TEXT)");
        // RMSChannelKey refers to channel.Key, so deleting a channel sets that key to NULL in
        // every session that used it. SQLite accepts the reference even though channel is created
        // later in this method, because foreign keys are checked only when rows change.
        db.execSQL("CREATE TABLE IF NOT EXISTS `session` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Protocol` TEXT, `State` INTEGER, `ExtendedState` TEXT, `Editable` INTEGER NOT NULL, `AutoConnectPeriod` INTEGER NOT NULL, `AutoConnect` INTEGER NOT NULL, `AutoStart` INTEGER NOT NULL, `Notes` TEXT, `Settings` TEXT, `NextRun` INTEGER NOT NULL, `Default` INTEGER NOT NULL, `ProgressMessage` REAL NOT NULL, `ProgressTotal` REAL NOT NULL, `ProgressIsSending` INTEGER NOT NULL, `RMSChannelKey` TEXT DEFAULT NULL, `Terminal` INTEGER NOT NULL, `MessageTransfer` INTEGER, FOREIGN KEY(`RMSChannelKey`) REFERENCES `channel`(`Key`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_session_rowid` ON `session` (`rowid`)");
        // Session names are unique, with the same NULL rule as the contact Name index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_session_Name` ON `session` (`Name`)");
        // This index lets SQLite find the sessions that refer to a deleted channel without
        // scanning the whole session table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_session_RMSChannelKey` ON `session` (`RMSChannelKey`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tag` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Tag` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_rowid` ON `tag` (`rowid`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_Tag` ON `tag` (`Tag`)");
        // The composite primary key stores a message-tag pair at most once. Deleting either the
        // message or the tag removes the pairing through the CASCADE rules.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_tagentry_join` (`messageRowId` INTEGER NOT NULL, `tagEntryRowId` INTEGER NOT NULL, PRIMARY KEY(`messageRowId`, `tagEntryRowId`), FOREIGN KEY(`messageRowId`) REFERENCES `message`(`messageRowId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagEntryRowId`) REFERENCES `tag`(`rowid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Only tagEntryRowId gets its own index; lookups by messageRowId can already use the
        // primary key, whose first column is messageRowId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_tagentry_join_tagEntryRowId` ON `message_tagentry_join` (`tagEntryRowId`)");
        // tactical rows are unique by Address (NULLs excepted); Enabled is a NOT NULL integer.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tactical` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Address` TEXT, `Password` TEXT, `Enabled` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tactical_rowid` ON `tactical` (`rowid`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tactical_Address` ON `tactical` (`Address`)");
        // attachment has its own named integer key, attachmentRowId, which the join table below
        // references.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attachment` (`attachmentRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Folder` TEXT, `Name` TEXT, `Size` INTEGER NOT NULL, `Hash` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachment_attachmentRowId` ON `attachment` (`attachmentRowId`)");
        // Works the same way as the tag join table: one row per message-attachment pair, removed
        // when either side is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_attachmententry_join` (`messageRowId` INTEGER NOT NULL, `attachmentRowId` INTEGER NOT NULL, PRIMARY KEY(`messageRowId`, `attachmentRowId`), FOREIGN KEY(`messageRowId`) REFERENCES `message`(`messageRowId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`attachmentRowId`) REFERENCES `attachment`(`attachmentRowId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_attachmententry_join_attachmentRowId` ON `message_attachmententry_join` (`attachmentRowId`)");
        // channel is keyed by a NOT NULL text Key rather than an integer, so it has no rowid
        // alias; sessions point at it through RMSChannelKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`Key` TEXT NOT NULL, `Date` INTEGER NOT NULL, `DateInserted` INTEGER NOT NULL, `Callsign` TEXT NOT NULL, `BaseCallsign` TEXT, `GridSquare` TEXT, `Frequency` INTEGER NOT NULL, `Mode` INTEGER NOT NULL, `Baud` INTEGER NOT NULL, `Power` INTEGER NOT NULL, `Height` INTEGER NOT NULL, `Gain` INTEGER NOT NULL, `Direction` INTEGER NOT NULL, `OperatingHours` TEXT, `ServiceCode` TEXT, `GridSquareSelf` TEXT, `Distance` INTEGER NOT NULL, `Bearing` INTEGER NOT NULL, PRIMARY KEY(`Key`))");
        // Each terminal log line belongs to a session row through terminalId; deleting the session
        // deletes all its lines.
        db.execSQL("CREATE TABLE IF NOT EXISTS `terminalLog` (`terminalLogRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `terminalId` INTEGER NOT NULL, `Time` INTEGER NOT NULL, `Direction` INTEGER NOT NULL, `Entry` TEXT, FOREIGN KEY(`terminalId`) REFERENCES `session`(`rowid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_terminalLog_terminalLogRowId` ON `terminalLog` (`terminalLogRowId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_terminalLog_terminalId` ON `terminalLog` (`terminalId`)");
        // Expanded and Updated default to 0, so an insert that names only Title still satisfies
        // NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_query_category` (`Title` TEXT NOT NULL, `Expanded` INTEGER NOT NULL DEFAULT 0, `Updated` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`Title`))");
        // Category may be NULL, and a NULL Category is not checked against the category table.
        // Deleting a category deletes every inquiry that names it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_query_inquiry` (`Identifier` TEXT NOT NULL, `Description` TEXT, `Category` TEXT, `Size` INTEGER NOT NULL DEFAULT 0, `Selected` INTEGER NOT NULL DEFAULT 0, `Updated` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`Identifier`), FOREIGN KEY(`Category`) REFERENCES `catalog_query_category`(`Title`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_query_inquiry_Identifier` ON `catalog_query_inquiry` (`Identifier`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_query_inquiry_Category` ON `catalog_query_inquiry` (`Category`)");
        // room_master_table holds a single row under a fixed id, so INSERT OR REPLACE overwrites
        // it rather than adding rows. RoomOpenHelper reads this hash on later opens and compares
        // it with the one passed to its constructor, to detect a schema that changed without a
        // version change.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eac2189be31be7324553dd2bc03f1529')");
      }

      // Runs when Room rebuilds the database destructively; createAllTables runs afterwards.
      // Dropping message also drops the four FTS triggers, because SQLite removes a table's
      // triggers along with it.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `message`");
        db.execSQL("DROP TABLE IF EXISTS `contact`");
        db.execSQL("DROP TABLE IF EXISTS `messageFts`");
        db.execSQL("DROP TABLE IF EXISTS `log`");
        db.execSQL("DROP TABLE IF EXISTS `session`");
        db.execSQL("DROP TABLE IF EXISTS `tag`");
        db.execSQL("DROP TABLE IF EXISTS `message_tagentry_join`");
        db.execSQL("DROP TABLE IF EXISTS `tactical`");
        db.execSQL("DROP TABLE IF EXISTS `attachment`");
        db.execSQL("DROP TABLE IF EXISTS `message_attachmententry_join`");
        db.execSQL("DROP TABLE IF EXISTS `channel`");
        db.execSQL("DROP TABLE IF EXISTS `terminalLog`");
        db.execSQL("DROP TABLE IF EXISTS `catalog_query_category`");
        db.execSQL("DROP TABLE IF EXISTS `catalog_query_inquiry`");
        // mCallbacks is read once into a local; it is null when no callbacks were registered, in
        // which case none are notified.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs only for a newly created file, after createAllTables; it just passes the new database
      // on to the registered callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the open database in the inherited field before anything else, so code run later
        // in this method and in the callbacks sees it.
        mDatabase = db;
        // SQLite leaves foreign keys off on each new connection. Without this line no CASCADE or
        // SET NULL clause would apply; for example, deleting a message would leave its rows in
        // both join tables.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection before the callbacks run.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes the FTS sync triggers before migrations run. Migration statements that rewrite
      // message then do not fire them against a messageFts that may itself be changing.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Puts the four triggers back after migration. Their SQL must stay identical to the trigger
      // SQL in createAllTables.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_UPDATE BEFORE UPDATE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_BEFORE_DELETE BEFORE DELETE ON `message` BEGIN DELETE FROM `messageFts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_UPDATE AFTER UPDATE ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_messageFts_AFTER_INSERT AFTER INSERT ON `message` BEGIN INSERT INTO `messageFts`(`docid`, `Message`, `Subject`, `From`, `To`, `Cc`) VALUES (NEW.`rowid`, NEW.`Message`, NEW.`Subject`, NEW.`From`, NEW.`To`, NEW.`Cc`); END");
      }

      // Checks the tables one at a time in a fixed order and stops at the first table that
      // differs. For each table it builds the expected TableInfo, reads the actual one from the
      // database, and compares the two with equals.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase db) {
        // Column arguments are: name, type, NOT NULL flag, position in the primary key (0 means
        // not part of it), default value text, and a source marker. For example, messageRowId is
        // INTEGER, NOT NULL and first in the key.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(20);
        _columnsMessage.put("messageRowId", new TableInfo.Column("messageRowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Callsign", new TableInfo.Column("Callsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("From", new TableInfo.Column("From", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("To", new TableInfo.Column("To", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("ReplyTo", new TableInfo.Column("ReplyTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Subject", new TableInfo.Column("Subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Cc", new TableInfo.Column("Cc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("X-Acknowledge", new TableInfo.Column("X-Acknowledge", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("X-Cancel", new TableInfo.Column("X-Cancel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("X-Source", new TableInfo.Column("X-Source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("MessageId", new TableInfo.Column("MessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Message", new TableInfo.Column("Message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("OriginalMessageId", new TableInfo.Column("OriginalMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("SeqNum", new TableInfo.Column("SeqNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Folder", new TableInfo.Column("Folder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Flags", new TableInfo.Column("Flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Latitude", new TableInfo.Column("Latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("Longitude", new TableInfo.Column("Longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The empty foreign key set must equal what is read from the file, so a foreign key added
        // to message in createAllTables alone would fail here.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
        // Index arguments are: name, unique flag, columns, and sort order for each column.
        _indicesMessage.add(new TableInfo.Index("index_message_messageRowId", false, Arrays.asList("messageRowId"), Arrays.asList("ASC")));
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        // Reads the table's columns, foreign keys and indexes from the open database; a table that
        // does not exist reads with no columns and so fails the comparison.
        final TableInfo _existingMessage = TableInfo.read(db, "message");
        if (!_infoMessage.equals(_existingMessage)) {
          // A failed result names the table and its entity class and prints both descriptions, so
          // the error shows exactly which part differs.
          return new RoomOpenHelper.ValidationResult(false, "message(com.prisavia.woad.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(5);
        _columnsContact.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("To", new TableInfo.Column("To", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("Cc", new TableInfo.Column("Cc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("Notes", new TableInfo.Column("Notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(2);
        _indicesContact.add(new TableInfo.Index("index_contact_rowid", false, Arrays.asList("rowid"), Arrays.asList("ASC")));
        // Unlike index_contact_rowid, this index is unique, matching the CREATE UNIQUE INDEX in
        // createAllTables.
        _indicesContact.add(new TableInfo.Index("index_contact_Name", true, Arrays.asList("Name"), Arrays.asList("ASC")));
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(db, "contact");
        if (!_infoContact.equals(_existingContact)) {
          return new RoomOpenHelper.ValidationResult(false, "contact(com.prisavia.woad.ContactEntry).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        // FTS tables are compared by the set of column names and the options in their CREATE
        // statement, not by column types.
        final HashSet<String> _columnsMessageFts = new HashSet<String>(5);
        _columnsMessageFts.add("Message");
        _columnsMessageFts.add("Subject");
        _columnsMessageFts.add("From");
        _columnsMessageFts.add("To");
        _columnsMessageFts.add("Cc");
        // The expected options are parsed from this SQL, so the text has to match the statement in
        // createAllTables.
        final FtsTableInfo _infoMessageFts = new FtsTableInfo("messageFts", _columnsMessageFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `messageFts` USING FTS4(`Message` TEXT, `Subject` TEXT, `From` TEXT, `To` TEXT, `Cc` TEXT, content=`message`)");
        final FtsTableInfo _existingMessageFts = FtsTableInfo.read(db, "messageFts");
        if (!_infoMessageFts.equals(_existingMessageFts)) {
          return new RoomOpenHelper.ValidationResult(false, "messageFts(com.prisavia.woad.MessagesFts).\n"
                  + " Expected:\n" + _infoMessageFts + "\n"
                  + " Found:\n" + _existingMessageFts);
        }
        final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(5);
        _columnsLog.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLog.put("Message", new TableInfo.Column("Message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLog.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLog.put("Level", new TableInfo.Column("Level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLog.put("Session", new TableInfo.Column("Session", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLog = new TableInfo("log", _columnsLog, _foreignKeysLog, _indicesLog);
        final TableInfo _existingLog = TableInfo.read(db, "log");
        if (!_infoLog.equals(_existingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "log(com.prisavia.woad.LogEntry).\n"
                  + " Expected:\n" + _infoLog + "\n"
                  + " Found:\n" + _existingLog);
        }
        final HashMap<String, TableInfo.Column> _columnsSession = new HashMap<String, TableInfo.Column>(19);
        _columnsSession.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Protocol", new TableInfo.Column("Protocol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("State", new TableInfo.Column("State", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("ExtendedState", new TableInfo.Column("ExtendedState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Editable", new TableInfo.Column("Editable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("AutoConnectPeriod", new TableInfo.Column("AutoConnectPeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("AutoConnect", new TableInfo.Column("AutoConnect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("AutoStart", new TableInfo.Column("AutoStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Notes", new TableInfo.Column("Notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Settings", new TableInfo.Column("Settings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("NextRun", new TableInfo.Column("NextRun", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Default", new TableInfo.Column("Default", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("ProgressMessage", new TableInfo.Column("ProgressMessage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("ProgressTotal", new TableInfo.Column("ProgressTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("ProgressIsSending", new TableInfo.Column("ProgressIsSending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // RMSChannelKey is the only column in session with a recorded default, "NULL", matching
        // the DEFAULT NULL in its CREATE statement.
        _columnsSession.put("RMSChannelKey", new TableInfo.Column("RMSChannelKey", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("Terminal", new TableInfo.Column("Terminal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSession.put("MessageTransfer", new TableInfo.Column("MessageTransfer", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSession = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are: referenced table, ON DELETE action, ON UPDATE action, local
        // columns, and referenced columns. Here that is channel, SET NULL, NO ACTION,
        // RMSChannelKey and Key.
        _foreignKeysSession.add(new TableInfo.ForeignKey("channel", "SET NULL", "NO ACTION", Arrays.asList("RMSChannelKey"), Arrays.asList("Key")));
        final HashSet<TableInfo.Index> _indicesSession = new HashSet<TableInfo.Index>(3);
        _indicesSession.add(new TableInfo.Index("index_session_rowid", false, Arrays.asList("rowid"), Arrays.asList("ASC")));
        _indicesSession.add(new TableInfo.Index("index_session_Name", true, Arrays.asList("Name"), Arrays.asList("ASC")));
        _indicesSession.add(new TableInfo.Index("index_session_RMSChannelKey", false, Arrays.asList("RMSChannelKey"), Arrays.asList("ASC")));
        final TableInfo _infoSession = new TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession);
        final TableInfo _existingSession = TableInfo.read(db, "session");
        if (!_infoSession.equals(_existingSession)) {
          return new RoomOpenHelper.ValidationResult(false, "session(com.prisavia.woad.SessionEntry).\n"
                  + " Expected:\n" + _infoSession + "\n"
                  + " Found:\n" + _existingSession);
        }
        final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(2);
        _columnsTag.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("Tag", new TableInfo.Column("Tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(2);
        _indicesTag.add(new TableInfo.Index("index_tag_rowid", false, Arrays.asList("rowid"), Arrays.asList("ASC")));
        _indicesTag.add(new TableInfo.Index("index_tag_Tag", true, Arrays.asList("Tag"), Arrays.asList("ASC")));
        final TableInfo _infoTag = new TableInfo("tag", _columnsTag, _foreignKeysTag, _indicesTag);
        final TableInfo _existingTag = TableInfo.read(db, "tag");
        if (!_infoTag.equals(_existingTag)) {
          return new RoomOpenHelper.ValidationResult(false, "tag(com.prisavia.woad.TagEntry).\n"
                  + " Expected:\n" + _infoTag + "\n"
                  + " Found:\n" + _existingTag);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageTagJoin = new HashMap<String, TableInfo.Column>(2);
        _columnsMessageTagJoin.put("messageRowId", new TableInfo.Column("messageRowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Key position 2 makes tagEntryRowId the second column of the composite key, so the key
        // order is (messageRowId, tagEntryRowId), as in the CREATE statement.
        _columnsMessageTagJoin.put("tagEntryRowId", new TableInfo.Column("tagEntryRowId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageTagJoin = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMessageTagJoin.add(new TableInfo.ForeignKey("message", "CASCADE", "NO ACTION", Arrays.asList("messageRowId"), Arrays.asList("messageRowId")));
        _foreignKeysMessageTagJoin.add(new TableInfo.ForeignKey("tag", "CASCADE", "NO ACTION", Arrays.asList("tagEntryRowId"), Arrays.asList("rowid")));
        final HashSet<TableInfo.Index> _indicesMessageTagJoin = new HashSet<TableInfo.Index>(1);
        _indicesMessageTagJoin.add(new TableInfo.Index("index_message_tagentry_join_tagEntryRowId", false, Arrays.asList("tagEntryRowId"), Arrays.asList("ASC")));
        final TableInfo _infoMessageTagJoin = new TableInfo("message_tagentry_join", _columnsMessageTagJoin, _foreignKeysMessageTagJoin, _indicesMessageTagJoin);
        final TableInfo _existingMessageTagJoin = TableInfo.read(db, "message_tagentry_join");
        if (!_infoMessageTagJoin.equals(_existingMessageTagJoin)) {
          return new RoomOpenHelper.ValidationResult(false, "message_tagentry_join(com.prisavia.woad.MessageTagEntryJoin).\n"
                  + " Expected:\n" + _infoMessageTagJoin + "\n"
                  + " Found:\n" + _existingMessageTagJoin);
        }
        final HashMap<String, TableInfo.Column> _columnsTactical = new HashMap<String, TableInfo.Column>(4);
        _columnsTactical.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTactical.put("Address", new TableInfo.Column("Address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTactical.put("Password", new TableInfo.Column("Password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTactical.put("Enabled", new TableInfo.Column("Enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTactical = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTactical = new HashSet<TableInfo.Index>(2);
        _indicesTactical.add(new TableInfo.Index("index_tactical_rowid", false, Arrays.asList("rowid"), Arrays.asList("ASC")));
        _indicesTactical.add(new TableInfo.Index("index_tactical_Address", true, Arrays.asList("Address"), Arrays.asList("ASC")));
        final TableInfo _infoTactical = new TableInfo("tactical", _columnsTactical, _foreignKeysTactical, _indicesTactical);
        final TableInfo _existingTactical = TableInfo.read(db, "tactical");
        if (!_infoTactical.equals(_existingTactical)) {
          return new RoomOpenHelper.ValidationResult(false, "tactical(com.prisavia.woad.TacticalEntry).\n"
                  + " Expected:\n" + _infoTactical + "\n"
                  + " Found:\n" + _existingTactical);
        }
        final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(5);
        _columnsAttachment.put("attachmentRowId", new TableInfo.Column("attachmentRowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("Folder", new TableInfo.Column("Folder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(1);
        _indicesAttachment.add(new TableInfo.Index("index_attachment_attachmentRowId", false, Arrays.asList("attachmentRowId"), Arrays.asList("ASC")));
        final TableInfo _infoAttachment = new TableInfo("attachment", _columnsAttachment, _foreignKeysAttachment, _indicesAttachment);
        final TableInfo _existingAttachment = TableInfo.read(db, "attachment");
        if (!_infoAttachment.equals(_existingAttachment)) {
          return new RoomOpenHelper.ValidationResult(false, "attachment(com.prisavia.woad.AttachmentEntry).\n"
                  + " Expected:\n" + _infoAttachment + "\n"
                  + " Found:\n" + _existingAttachment);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageAttachmentJoin = new HashMap<String, TableInfo.Column>(2);
        _columnsMessageAttachmentJoin.put("messageRowId", new TableInfo.Column("messageRowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageAttachmentJoin.put("attachmentRowId", new TableInfo.Column("attachmentRowId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageAttachmentJoin = new HashSet<TableInfo.ForeignKey>(2);
        // Both foreign keys of this join table cascade on delete, like the tag join table checked
        // above.
        _foreignKeysMessageAttachmentJoin.add(new TableInfo.ForeignKey("message", "CASCADE", "NO ACTION", Arrays.asList("messageRowId"), Arrays.asList("messageRowId")));
        _foreignKeysMessageAttachmentJoin.add(new TableInfo.ForeignKey("attachment", "CASCADE", "NO ACTION", Arrays.asList("attachmentRowId"), Arrays.asList("attachmentRowId")));
        final HashSet<TableInfo.Index> _indicesMessageAttachmentJoin = new HashSet<TableInfo.Index>(1);
        _indicesMessageAttachmentJoin.add(new TableInfo.Index("index_message_attachmententry_join_attachmentRowId", false, Arrays.asList("attachmentRowId"), Arrays.asList("ASC")));
        final TableInfo _infoMessageAttachmentJoin = new TableInfo("message_attachmententry_join", _columnsMessageAttachmentJoin, _foreignKeysMessageAttachmentJoin, _indicesMessageAttachmentJoin);
        final TableInfo _existingMessageAttachmentJoin = TableInfo.read(db, "message_attachmententry_join");
        if (!_infoMessageAttachmentJoin.equals(_existingMessageAttachmentJoin)) {
          return new RoomOpenHelper.ValidationResult(false, "message_attachmententry_join(com.prisavia.woad.MessageAttachmentEntryJoin).\n"
                  + " Expected:\n" + _infoMessageAttachmentJoin + "\n"
                  + " Found:\n" + _existingMessageAttachmentJoin);
        }
        final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(18);
        // Key is a text primary key at position 1; the other NOT NULL columns have no recorded
        // default, so inserts must supply them.
        _columnsChannel.put("Key", new TableInfo.Column("Key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("DateInserted", new TableInfo.Column("DateInserted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Callsign", new TableInfo.Column("Callsign", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("BaseCallsign", new TableInfo.Column("BaseCallsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("GridSquare", new TableInfo.Column("GridSquare", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Frequency", new TableInfo.Column("Frequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Mode", new TableInfo.Column("Mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Baud", new TableInfo.Column("Baud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Power", new TableInfo.Column("Power", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Height", new TableInfo.Column("Height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Gain", new TableInfo.Column("Gain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Direction", new TableInfo.Column("Direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("OperatingHours", new TableInfo.Column("OperatingHours", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("ServiceCode", new TableInfo.Column("ServiceCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("GridSquareSelf", new TableInfo.Column("GridSquareSelf", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Distance", new TableInfo.Column("Distance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("Bearing", new TableInfo.Column("Bearing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
        final TableInfo _existingChannel = TableInfo.read(db, "channel");
        if (!_infoChannel.equals(_existingChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "channel(com.prisavia.woad.ChannelEntry).\n"
                  + " Expected:\n" + _infoChannel + "\n"
                  + " Found:\n" + _existingChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsTerminalLog = new HashMap<String, TableInfo.Column>(5);
        _columnsTerminalLog.put("terminalLogRowId", new TableInfo.Column("terminalLogRowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTerminalLog.put("terminalId", new TableInfo.Column("terminalId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTerminalLog.put("Time", new TableInfo.Column("Time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTerminalLog.put("Direction", new TableInfo.Column("Direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTerminalLog.put("Entry", new TableInfo.Column("Entry", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTerminalLog = new HashSet<TableInfo.ForeignKey>(1);
        // Records the CASCADE from session.rowid to terminalLog.terminalId that createAllTables
        // declares.
        _foreignKeysTerminalLog.add(new TableInfo.ForeignKey("session", "CASCADE", "NO ACTION", Arrays.asList("terminalId"), Arrays.asList("rowid")));
        final HashSet<TableInfo.Index> _indicesTerminalLog = new HashSet<TableInfo.Index>(2);
        _indicesTerminalLog.add(new TableInfo.Index("index_terminalLog_terminalLogRowId", false, Arrays.asList("terminalLogRowId"), Arrays.asList("ASC")));
        _indicesTerminalLog.add(new TableInfo.Index("index_terminalLog_terminalId", false, Arrays.asList("terminalId"), Arrays.asList("ASC")));
        final TableInfo _infoTerminalLog = new TableInfo("terminalLog", _columnsTerminalLog, _foreignKeysTerminalLog, _indicesTerminalLog);
        final TableInfo _existingTerminalLog = TableInfo.read(db, "terminalLog");
        if (!_infoTerminalLog.equals(_existingTerminalLog)) {
          return new RoomOpenHelper.ValidationResult(false, "terminalLog(com.prisavia.woad.TerminalLogEntry).\n"
                  + " Expected:\n" + _infoTerminalLog + "\n"
                  + " Found:\n" + _existingTerminalLog);
        }
        final HashMap<String, TableInfo.Column> _columnsCatalogQueryCategory = new HashMap<String, TableInfo.Column>(3);
        _columnsCatalogQueryCategory.put("Title", new TableInfo.Column("Title", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // These "0" defaults match DEFAULT 0 in the CREATE statement; the catalog tables are the
        // only ones here whose columns record 0 as a default.
        _columnsCatalogQueryCategory.put("Expanded", new TableInfo.Column("Expanded", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryCategory.put("Updated", new TableInfo.Column("Updated", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogQueryCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatalogQueryCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogQueryCategory = new TableInfo("catalog_query_category", _columnsCatalogQueryCategory, _foreignKeysCatalogQueryCategory, _indicesCatalogQueryCategory);
        final TableInfo _existingCatalogQueryCategory = TableInfo.read(db, "catalog_query_category");
        if (!_infoCatalogQueryCategory.equals(_existingCatalogQueryCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_query_category(com.prisavia.woad.CatalogQueryCategory).\n"
                  + " Expected:\n" + _infoCatalogQueryCategory + "\n"
                  + " Found:\n" + _existingCatalogQueryCategory);
        }
        final HashMap<String, TableInfo.Column> _columnsCatalogQueryInquiry = new HashMap<String, TableInfo.Column>(6);
        _columnsCatalogQueryInquiry.put("Identifier", new TableInfo.Column("Identifier", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryInquiry.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryInquiry.put("Category", new TableInfo.Column("Category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryInquiry.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryInquiry.put("Selected", new TableInfo.Column("Selected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogQueryInquiry.put("Updated", new TableInfo.Column("Updated", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogQueryInquiry = new HashSet<TableInfo.ForeignKey>(1);
        // An inquiry's Category points at a category's Title, cascading on delete.
        _foreignKeysCatalogQueryInquiry.add(new TableInfo.ForeignKey("catalog_query_category", "CASCADE", "NO ACTION", Arrays.asList("Category"), Arrays.asList("Title")));
        final HashSet<TableInfo.Index> _indicesCatalogQueryInquiry = new HashSet<TableInfo.Index>(2);
        // Identifier is the primary key and also has this separate non-unique index, as created in
        // createAllTables.
        _indicesCatalogQueryInquiry.add(new TableInfo.Index("index_catalog_query_inquiry_Identifier", false, Arrays.asList("Identifier"), Arrays.asList("ASC")));
        _indicesCatalogQueryInquiry.add(new TableInfo.Index("index_catalog_query_inquiry_Category", false, Arrays.asList("Category"), Arrays.asList("ASC")));
        final TableInfo _infoCatalogQueryInquiry = new TableInfo("catalog_query_inquiry", _columnsCatalogQueryInquiry, _foreignKeysCatalogQueryInquiry, _indicesCatalogQueryInquiry);
        final TableInfo _existingCatalogQueryInquiry = TableInfo.read(db, "catalog_query_inquiry");
        if (!_infoCatalogQueryInquiry.equals(_existingCatalogQueryInquiry)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_query_inquiry(com.prisavia.woad.CatalogQueryInquiry).\n"
                  + " Expected:\n" + _infoCatalogQueryInquiry + "\n"
                  + " Found:\n" + _existingCatalogQueryInquiry);
        }
        // Reached only when all fourteen tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "eac2189be31be7324553dd2bc03f1529", "3ba515fa53fac60183eda26fe2e2444d");
    // The SQLite layer's configuration takes the name from DatabaseConfiguration, and the
    // RoomOpenHelper built above as its callback, so create, upgrade and open events reach the
    // delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openHelper)
        .build();
    // The helper is created by whichever factory DatabaseConfiguration carries, so the SQLite
    // implementation is chosen by the caller.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Deletes every row in every table but keeps the schema, then checkpoints and vacuums the file.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM block until done.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses the database's own transaction methods, not the raw connection's, so the invalidation
      // tracker learns of the changes when the transaction ends.
      super.beginTransaction();
      // Foreign keys are checked only at commit, so the tables can be emptied in any order.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting message fires its BEFORE DELETE trigger, which removes each row's index entry;
      // the separate delete from messageFts below clears any entries that remain.
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `messageFts`");
      _db.execSQL("DELETE FROM `log`");
      _db.execSQL("DELETE FROM `session`");
      _db.execSQL("DELETE FROM `tag`");
      _db.execSQL("DELETE FROM `message_tagentry_join`");
      _db.execSQL("DELETE FROM `tactical`");
      _db.execSQL("DELETE FROM `attachment`");
      _db.execSQL("DELETE FROM `message_attachmententry_join`");
      _db.execSQL("DELETE FROM `channel`");
      _db.execSQL("DELETE FROM `terminalLog`");
      _db.execSQL("DELETE FROM `catalog_query_category`");
      _db.execSQL("DELETE FROM `catalog_query_inquiry`");
      // Runs only if every DELETE succeeded; an exception skips it, and endTransaction then rolls
      // all the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs on failure too, so the checkpoint and VACUUM are tried even after a
      // rollback.
      super.endTransaction();
      // A FULL checkpoint copies write-ahead log content into the main file; the returned cursor
      // is closed at once, since only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one; otherwise it rebuilds the file and shrinks it.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Builds the tracker that tells observers which tables changed after a write.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(1);
    // messageFts is mapped to message, its content table, so both share one tracking entry; a
    // write to message notifies observers of either name.
    _shadowTablesMap.put("messageFts", "message");
    // No views are declared, so no view-to-table mapping is needed.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the tables in createAllTables exactly; a table left out of this list
    // would never notify its observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "message","contact","messageFts","log","session","tag","message_tagentry_join","tactical","attachment","message_attachmententry_join","channel","terminalLog","catalog_query_category","catalog_query_inquiry");
  }

  /**
   * No automatic migrations exist, so any move between versions relies on the manual migrations or
   * the destructive fallback set in the configuration.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  /**
   * Returns an empty set, so the builder does not require any AutoMigrationSpec instances.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO type maps to the list from the static emptyList of the class its accessor below
    // builds, for example MessageDao to MessageDaoImpl. Keep the two in step when an accessor
    // changes.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.emptyList());
    _typeConvertersMap.put(ContactDao.class, ContactRoomDao.emptyList());
    _typeConvertersMap.put(SessionDao.class, SessionDaoImpl.emptyList());
    _typeConvertersMap.put(ChannelRepository.class, ChannelDaoImpl.emptyList());
    _typeConvertersMap.put(TacticalAddressDao.class, TacticalDao.emptyList());
    _typeConvertersMap.put(LogDao.class, LogDaoImpl.emptyList());
    _typeConvertersMap.put(TagDao.class, TagDaoImpl.emptyList());
    _typeConvertersMap.put(MessageTagDao.class, MessageTagDaoImpl.emptyList());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDaoImpl.emptyList());
    _typeConvertersMap.put(MessageAttachmentJoinDao.class, MessageAttachmentJoinDao_Impl.emptyList());
    _typeConvertersMap.put(TerminalLogDao.class, TerminalLogRoomDao.emptyList());
    _typeConvertersMap.put(CatalogQueryDao.class, CatalogQueryDaoImpl.emptyList());
    return _typeConvertersMap;
  }

  /**
   * Lazily creates one MessageDaoImpl and returns that same object on every later call. The first
   * check skips the lock once the field is set; the second check, inside the lock, keeps two
   * threads that both saw null from each building an instance.
   */
  @Override
  public MessageDao messageDao() {
    if (cachedMessageDao != null) {
      return cachedMessageDao;
    } else {
      // Every accessor locks the same object, this database, so building one DAO briefly blocks
      // building any other.
      synchronized(this) {
        if(cachedMessageDao == null) {
          // The DAO receives this database and runs its queries through it.
          cachedMessageDao = new MessageDaoImpl(this);
        }
        return cachedMessageDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern; the ContactDao returned here is a ContactRoomDao.
   */
  @Override
  public ContactDao contactDao() {
    if (cachedContactDao != null) {
      return cachedContactDao;
    } else {
      synchronized(this) {
        if(cachedContactDao == null) {
          // Only one ContactRoomDao is built per database instance; its emptyList is the entry for
          // ContactDao in getRequiredTypeConverters.
          cachedContactDao = new ContactRoomDao(this);
        }
        return cachedContactDao;
      }
    }
  }

  /**
   * Works the same way as messageDao, building one TerminalLogRoomDao for this database.
   */
  @Override
  public TerminalLogDao terminalLogDao() {
    if (cachedTerminalLogDao != null) {
      return cachedTerminalLogDao;
    } else {
      synchronized(this) {
        if(cachedTerminalLogDao == null) {
          cachedTerminalLogDao = new TerminalLogRoomDao(this);
        }
        return cachedTerminalLogDao;
      }
    }
  }

  /**
   * Works the same way, but the accessor is named channelDao while returning a ChannelRepository,
   * built as a ChannelDaoImpl.
   */
  @Override
  public ChannelRepository channelDao() {
    if (cachedChannelRepository != null) {
      return cachedChannelRepository;
    } else {
      synchronized(this) {
        if(cachedChannelRepository == null) {
          cachedChannelRepository = new ChannelDaoImpl(this);
        }
        return cachedChannelRepository;
      }
    }
  }

  /**
   * Works the same way, building one LogDaoImpl for this database.
   */
  @Override
  public LogDao logDao() {
    if (cachedLogDao != null) {
      return cachedLogDao;
    } else {
      synchronized(this) {
        if(cachedLogDao == null) {
          cachedLogDao = new LogDaoImpl(this);
        }
        return cachedLogDao;
      }
    }
  }

  /**
   * Same pattern; returns an AttachmentDaoImpl as the AttachmentDao.
   */
  @Override
  public AttachmentDao attachmentDao() {
    if (cachedAttachmentDao != null) {
      return cachedAttachmentDao;
    } else {
      synchronized(this) {
        if(cachedAttachmentDao == null) {
          // This AttachmentDaoImpl is the instance that later callers receive through the unlocked
          // check.
          cachedAttachmentDao = new AttachmentDaoImpl(this);
        }
        return cachedAttachmentDao;
      }
    }
  }

  /**
   * Same pattern; returns a TacticalDao as the TacticalAddressDao.
   */
  @Override
  public TacticalAddressDao tacticalAddressDao() {
    if (cachedTacticalAddressDao != null) {
      return cachedTacticalAddressDao;
    } else {
      synchronized(this) {
        if(cachedTacticalAddressDao == null) {
          // The field type is TacticalAddressDao, while the object built is a TacticalDao.
          cachedTacticalAddressDao = new TacticalDao(this);
        }
        return cachedTacticalAddressDao;
      }
    }
  }

  /**
   * Same pattern; returns a MessageAttachmentJoinDao_Impl as the MessageAttachmentJoinDao.
   */
  @Override
  public MessageAttachmentJoinDao messageAttachmentDao() {
    if (cachedMessageAttachmentJoinDao != null) {
      return cachedMessageAttachmentJoinDao;
    } else {
      synchronized(this) {
        if(cachedMessageAttachmentJoinDao == null) {
          // The accessor is named messageAttachmentDao, but it caches in
          // cachedMessageAttachmentJoinDao.
          cachedMessageAttachmentJoinDao = new MessageAttachmentJoinDao_Impl(this);
        }
        return cachedMessageAttachmentJoinDao;
      }
    }
  }

  /**
   * Same pattern; returns a MessageTagDaoImpl as the MessageTagDao.
   */
  @Override
  public MessageTagDao messageTagDao() {
    if (cachedMessageTagDao != null) {
      return cachedMessageTagDao;
    } else {
      synchronized(this) {
        if(cachedMessageTagDao == null) {
          // Built once and stored before the lock is released, so later callers see it through the
          // volatile field.
          cachedMessageTagDao = new MessageTagDaoImpl(this);
        }
        return cachedMessageTagDao;
      }
    }
  }

  /**
   * Works the same way as messageDao, building one CatalogQueryDaoImpl for this database.
   */
  @Override
  public CatalogQueryDao catalogQueryDao() {
    if (cachedCatalogQueryDao != null) {
      return cachedCatalogQueryDao;
    } else {
      synchronized(this) {
        if(cachedCatalogQueryDao == null) {
          cachedCatalogQueryDao = new CatalogQueryDaoImpl(this);
        }
        return cachedCatalogQueryDao;
      }
    }
  }

  /**
   * Works the same way, building one SessionDaoImpl for this database.
   */
  @Override
  public SessionDao sessionDao() {
    if (cachedSessionDao != null) {
      return cachedSessionDao;
    } else {
      synchronized(this) {
        if(cachedSessionDao == null) {
          cachedSessionDao = new SessionDaoImpl(this);
        }
        return cachedSessionDao;
      }
    }
  }

  /**
   * Works the same way, building one TagDaoImpl for this database.
   */
  @Override
  public TagDao tagDao() {
    if (cachedTagDao != null) {
      return cachedTagDao;
    } else {
      synchronized(this) {
        if(cachedTagDao == null) {
          cachedTagDao = new TagDaoImpl(this);
        }
        return cachedTagDao;
      }
    }
  }
}
