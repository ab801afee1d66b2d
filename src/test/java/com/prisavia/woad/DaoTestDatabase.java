package com.prisavia.woad;

import androidx.room.RoomDatabase;

/**
 * A Room database holding the tables of AppDatabase that the DAOs in the build use, with the same
 * DDL as AppDatabase_Impl, so those DAOs can be tested while AppDatabase is not yet in the build.
 * Room finds DaoTestDatabase_Impl by name.
 */
public abstract class DaoTestDatabase extends RoomDatabase {
}
