/*
 * Defines the app's Room database: its DAO accessors, the step-by-step schema migrations from
 * version 5 to 10, and one lazily built shared instance. getInstance builds the database once with
 * every migration registered, so an older file is upgraded one version at a time when it is
 * opened. For example, a version 7 file runs 7→8, then 8→9, then 9→10. When the file is created
 * fresh instead, CALLBACK seeds an app-settings session row and a welcome message on a background
 * thread, reaching the DAOs through the same shared instance.
 */
package com.prisavia.woad;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Date;
import java.util.concurrent.Executors;

// A single database instance is shared across the entire app
public abstract class AppDatabase extends RoomDatabase {

    // These methods expose the Data Access Objects (DAOs) of the database
    public abstract MessageDao messageDao();
    public abstract SessionDao sessionDao();
    public abstract MessageTagDao messageTagDao();
    public abstract ChannelRepository channelDao();
    public abstract MessageAttachmentJoinDao messageAttachmentDao();
    public abstract ContactDao contactDao();
    public abstract LogDao logDao();

    public abstract CatalogQueryDao catalogQueryDao();
    public abstract TerminalLogDao terminalLogDao();
    public abstract AttachmentDao attachmentDao();
    public abstract TacticalAddressDao tacticalAddressDao();
    public abstract TagDao tagDao();

    // Migrations keep the existing data when the schema version changes

    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        // The channel table is created first because the new session table's RMSChannelKey foreign
        // key references it. Rows are copied into session_temporary before the old table is
        // dropped, and the drop must come before the rename because the name session is taken
        // until then. rowid is left out of the copy, so AUTOINCREMENT assigns fresh ids, and every
        // copied row gets RMSChannelKey NULL.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {

            // create the new channel table
            database.execSQL("CREATE TABLE IF NOT EXISTS `channel` ("
                    + "`Key` TEXT NOT NULL, "
                    + "`Date` INTEGER NOT NULL, "
                    + "`DateInserted` INTEGER NOT NULL, "
                    + "`Callsign` TEXT NOT NULL, "
                    + "`BaseCallsign` TEXT, "
                    + "`GridSquare` TEXT, "
                    + "`Frequency` INTEGER NOT NULL, "
                    + "`Mode` INTEGER NOT NULL, "
                    + "`Baud` INTEGER NOT NULL, "
                    + "`Power` INTEGER NOT NULL, "
                    + "`Height` INTEGER NOT NULL, "
                    + "`Gain` INTEGER NOT NULL, "
                    + "`Direction` INTEGER NOT NULL, "
                    + "`OperatingHours` TEXT, "
                    + "`ServiceCode` TEXT, "
                    + "`GridSquareSelf` TEXT, "
                    + "`Distance` INTEGER NOT NULL, "
                    + "`Bearing` INTEGER NOT NULL, "
                    + "PRIMARY KEY(`Key`)"
                    + ")");

            // create the replacement "session" table
            database.execSQL("CREATE TABLE IF NOT EXISTS `session_temporary` ("
                    + "`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "`Name` TEXT, "
                    + "`Protocol` TEXT, "
                    + "`State` INTEGER, "
                    + "`ExtendedState` TEXT, "
                    + "`Editable` INTEGER NOT NULL, "
                    + "`AutoConnectPeriod` INTEGER NOT NULL, "
                    + "`AutoConnect` INTEGER NOT NULL, "
                    + "`AutoStart` INTEGER NOT NULL, "
                    + "`Notes` TEXT, "
                    + "`Settings` TEXT, "
                    + "`NextRun` INTEGER NOT NULL, "
                    + "`Default` INTEGER NOT NULL, "
                    + "`ProgressMessage` REAL NOT NULL, "
                    + "`ProgressTotal` REAL NOT NULL, "
                    + "`ProgressIsSending` INTEGER NOT NULL, "
                    + "`RMSChannelKey` TEXT DEFAULT NULL, "
                    + "FOREIGN KEY(`RMSChannelKey`) REFERENCES `channel`(`Key`) ON UPDATE NO ACTION ON DELETE SET NULL "
                    + ")");

            // copy the existing rows
            database.execSQL("INSERT INTO `session_temporary` (Name, Protocol, State, ExtendedState, Editable, AutoConnectPeriod, AutoConnect, AutoStart, Notes, Settings, NextRun, [Default], ProgressMessage, ProgressTotal, ProgressIsSending) "
                    + "SELECT Name, Protocol, State, ExtendedState, Editable, AutoConnectPeriod, AutoConnect, AutoStart, Notes, Settings, NextRun, [Default], ProgressMessage, ProgressTotal, ProgressIsSending "
                    + "FROM session");

            // kill-off the original table
            database.execSQL("DROP TABLE `session`");

            // rename the updated "session" table to "session"
            database.execSQL("ALTER TABLE `session_temporary` RENAME TO `session`");

            // add the indexes
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_session_rowid` ON `session` (`rowid`)");
            // The unique index on Name requires the copied rows to have distinct names; duplicate
            // names carried over from the old table make this statement fail and abort the
            // migration.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_session_Name` ON `session` (`Name`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_session_RMSChannelKey` ON `session` (`RMSChannelKey`)");

       }
    };

    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        // Existing message rows receive 0.0 for both new columns through the DEFAULT clause, which
        // SQLite requires when a NOT NULL column is added to a table that may already hold rows.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {

            // add the Latitude and Longitude columns to the message table
            database.execSQL("ALTER TABLE 'message' ADD COLUMN 'Latitude' REAL NOT NULL DEFAULT 0.0");
            database.execSQL("ALTER TABLE 'message' ADD COLUMN 'Longitude' REAL NOT NULL DEFAULT 0.0");

        }
    };

    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        // Existing sessions get Terminal 0. Each terminalLog row points at a session's rowid and
        // is deleted along with that session through ON DELETE CASCADE.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {

            // add the Terminal column to the session table
            database.execSQL("ALTER TABLE 'session' ADD COLUMN 'Terminal' INTEGER NOT NULL DEFAULT 0");

            // add the terminalLog table
            database.execSQL("CREATE TABLE IF NOT EXISTS `terminalLog` ("
                    + "`terminalLogRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "`terminalId` INTEGER NOT NULL, "
                    + "`Time` INTEGER NOT NULL, "
                    + "`Direction` INTEGER NOT NULL, "
                    + "`Entry` TEXT, "
                    + "FOREIGN KEY(`terminalId`) REFERENCES `session`(`rowid`) ON UPDATE NO ACTION ON DELETE CASCADE "
                    + ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_terminalLog_terminalLogRowId` ON `terminalLog` (`terminalLogRowId`)");
            // The index on terminalId lets lookups and cascade deletes by session find a
            // terminal's entries without scanning the whole table.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_terminalLog_terminalId` ON `terminalLog` (`terminalId`)");

        }
    };

    public static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        // catalog_query_category is created first because each inquiry's Category references a
        // category Title. Deleting a category cascades to its inquiries, and a NULL Category is
        // allowed, which leaves an inquiry with no category.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {

            // add the catalog query category table
            database.execSQL("CREATE TABLE IF NOT EXISTS `catalog_query_category` ("
            + "`Title` TEXT NOT NULL, "
            + "`Expanded` INTEGER NOT NULL DEFAULT 0, "
            + "`Updated` INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY(`Title`)"
            + ")");

            // add the catalog query inquiry table
            database.execSQL("CREATE TABLE IF NOT EXISTS `catalog_query_inquiry` ("
            + "`Identifier` TEXT NOT NULL, "
            + "`Description` TEXT, "
            + "`Category` TEXT, "
            + "`Size` INTEGER NOT NULL DEFAULT 0, "
            + "`Selected` INTEGER NOT NULL DEFAULT 0, "
            + "`Updated` INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY(`Identifier`), "
            + "FOREIGN KEY(`Category`) REFERENCES `catalog_query_category`(`Title`) ON UPDATE NO ACTION ON DELETE CASCADE "
            + ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_query_inquiry_Identifier` ON `catalog_query_inquiry` (`Identifier`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_query_inquiry_Category` ON `catalog_query_inquiry` (`Category`)");

        }
    };

    public static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        // Unlike the other added columns, MessageTransfer is nullable: existing rows read 0 from
        // the DEFAULT, but a later write can still store NULL.
        @Override
        public void migrate(final SupportSQLiteDatabase database) {

            // add the MessageTransfer column to the session table
            database.execSQL("ALTER TABLE 'session' ADD COLUMN 'MessageTransfer' INTEGER DEFAULT 0");

        }
    };

    // This is the singleton instance of the database
    static AppDatabase instance;

    // Returns the shared database instance, building it on first use
    static AppDatabase getInstance(final Context context) {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two threads that both saw null from building
        // two databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // The application context is passed so the database does not hold on to an
                // Activity. allowMainThreadQueries lets DAO calls run on the UI thread without
                // Room's main-thread check throwing. A file below version 5 has no registered
                // migration path.
                if (instance == null) {
                    // the database is built with the application context
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class,
                            "messages_database")
                            .allowMainThreadQueries()
                            // define a callback, to populate initial settings entry and "welcome" message
                            .addCallback(CALLBACK)
                            .addMigrations(MIGRATION_5_6)
                            .addMigrations(MIGRATION_6_7)
                            .addMigrations(MIGRATION_7_8)
                            .addMigrations(MIGRATION_8_9)
                            .addMigrations(MIGRATION_9_10)
                            // Build the database! We are done with construction.
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Room calls onCreate only when the database file is first created, not when it is upgraded,
     * so the seeded rows appear only in a fresh database.
     */
    private static final RoomDatabase.Callback CALLBACK = new RoomDatabase.Callback() {
        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            super.onCreate(db);
            // The inserts run on a new single-thread executor and reach the DAOs through the
            // static instance rather than db, so they rely on getInstance having assigned instance
            // by the time the task runs.
            Executors.newSingleThreadExecutor().execute(()->{
                // Both inserts share one try block. A constraint failure on the settings row, such
                // as its name already being present under the unique Name index, is swallowed and
                // also skips the welcome message.
                try {
                    SessionDao sessionDao = instance.sessionDao();
                    MessageDao messageDao = instance.messageDao();
                    SessionConfig appSettings = new SessionConfig();
                    Message welcomeMessage = new Message();

                    // this step populates the "app settings" row
                    appSettings.name = MainActivity.getInstance().getApplicationContext().getString(R.string.APP_SETTINGS_ID);
                    sessionDao.insert(appSettings);

                    // put the introduction message in the inbox
                    welcomeMessage.to = "";
                    welcomeMessage.from = "WoAD";
                    welcomeMessage.date = new Date();
                    welcomeMessage.subject = MainActivity.getInstance().getString(R.string.INTROMESSAGE_SUBJECT);
                    welcomeMessage.body = MainActivity.getInstance().getString(R.string.INTROMESSAGE_BODY);
                    welcomeMessage.messageId = "WOADINTRO1";
                    welcomeMessage.flags = 4194307L;
                    messageDao.insert(welcomeMessage);
                }
                catch (SQLiteConstraintException ignored) { }
            });
        }

        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // onOpen adds nothing to the base callback, so later opens of an existing file do no
            // seeding.
            super.onOpen(db);
        }

    };


}
