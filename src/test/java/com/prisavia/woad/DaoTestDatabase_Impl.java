package com.prisavia.woad;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class DaoTestDatabase_Impl extends DaoTestDatabase {
  private static final String[] DDL = {
      "CREATE TABLE IF NOT EXISTS `message` (`messageRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Callsign` TEXT, `Date` INTEGER, `From` TEXT, `To` TEXT, `ReplyTo` TEXT, `Subject` TEXT, `Cc` TEXT, `X-Acknowledge` TEXT, `X-Cancel` TEXT, `X-Source` TEXT, `MessageId` TEXT, `Message` TEXT, `OriginalMessageId` TEXT, `SeqNum` INTEGER NOT NULL, `Folder` TEXT, `Size` INTEGER NOT NULL, `Flags` INTEGER NOT NULL, `Latitude` REAL NOT NULL, `Longitude` REAL NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `session` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Protocol` TEXT, `State` INTEGER, `ExtendedState` TEXT, `Editable` INTEGER NOT NULL, `AutoConnectPeriod` INTEGER NOT NULL, `AutoConnect` INTEGER NOT NULL, `AutoStart` INTEGER NOT NULL, `Notes` TEXT, `Settings` TEXT, `NextRun` INTEGER NOT NULL, `Default` INTEGER NOT NULL, `ProgressMessage` REAL NOT NULL, `ProgressTotal` REAL NOT NULL, `ProgressIsSending` INTEGER NOT NULL, `RMSChannelKey` TEXT DEFAULT NULL, `Terminal` INTEGER NOT NULL, `MessageTransfer` INTEGER, FOREIGN KEY(`RMSChannelKey`) REFERENCES `channel`(`Key`) ON UPDATE NO ACTION ON DELETE SET NULL )",
      "CREATE TABLE IF NOT EXISTS `tactical` (`rowid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Address` TEXT, `Password` TEXT, `Enabled` INTEGER NOT NULL)",
      "CREATE UNIQUE INDEX IF NOT EXISTS `index_tactical_Address` ON `tactical` (`Address`)",
      "CREATE TABLE IF NOT EXISTS `attachment` (`attachmentRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Folder` TEXT, `Name` TEXT, `Size` INTEGER NOT NULL, `Hash` TEXT)",
      "CREATE TABLE IF NOT EXISTS `message_attachmententry_join` (`messageRowId` INTEGER NOT NULL, `attachmentRowId` INTEGER NOT NULL, PRIMARY KEY(`messageRowId`, `attachmentRowId`), FOREIGN KEY(`messageRowId`) REFERENCES `message`(`messageRowId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`attachmentRowId`) REFERENCES `attachment`(`attachmentRowId`) ON UPDATE NO ACTION ON DELETE CASCADE )",
      "CREATE TABLE IF NOT EXISTS `channel` (`Key` TEXT NOT NULL, `Date` INTEGER NOT NULL, `DateInserted` INTEGER NOT NULL, `Callsign` TEXT NOT NULL, `BaseCallsign` TEXT, `GridSquare` TEXT, `Frequency` INTEGER NOT NULL, `Mode` INTEGER NOT NULL, `Baud` INTEGER NOT NULL, `Power` INTEGER NOT NULL, `Height` INTEGER NOT NULL, `Gain` INTEGER NOT NULL, `Direction` INTEGER NOT NULL, `OperatingHours` TEXT, `ServiceCode` TEXT, `GridSquareSelf` TEXT, `Distance` INTEGER NOT NULL, `Bearing` INTEGER NOT NULL, PRIMARY KEY(`Key`))",
      "CREATE TABLE IF NOT EXISTS `terminalLog` (`terminalLogRowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `terminalId` INTEGER NOT NULL, `Time` INTEGER NOT NULL, `Direction` INTEGER NOT NULL, `Entry` TEXT, FOREIGN KEY(`terminalId`) REFERENCES `session`(`rowid`) ON UPDATE NO ACTION ON DELETE CASCADE )",
      "CREATE TABLE IF NOT EXISTS `catalog_query_category` (`Title` TEXT NOT NULL, `Expanded` INTEGER NOT NULL DEFAULT 0, `Updated` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`Title`))",
      "CREATE TABLE IF NOT EXISTS `catalog_query_inquiry` (`Identifier` TEXT NOT NULL, `Description` TEXT, `Category` TEXT, `Size` INTEGER NOT NULL DEFAULT 0, `Selected` INTEGER NOT NULL DEFAULT 0, `Updated` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`Identifier`), FOREIGN KEY(`Category`) REFERENCES `catalog_query_category`(`Title`) ON UPDATE NO ACTION ON DELETE CASCADE )",
  };

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        for (String sql : DDL) {
          db.execSQL(sql);
        }
      }

      @Override
      public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
      }
    };
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(callback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "message", "session", "tactical", "attachment", "message_attachmententry_join",
        "channel", "terminalLog", "catalog_query_category", "catalog_query_inquiry");
  }

  @Override
  public void clearAllTables() {
    throw new UnsupportedOperationException();
  }
}
