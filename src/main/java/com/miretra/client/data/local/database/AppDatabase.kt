/*
 * Declares the Room database of library rows, with author lists stored through DataConverter, and
 * hands out one shared instance.
 */
package com.miretra.client.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.miretra.client.data.local.database.coverter.DataConverter
import com.miretra.client.data.local.database.dao.LibraryDao
import com.miretra.client.data.local.database.entity.LibraryEntity

/**
 * Room's implementation is the committed AppDatabase_Impl beside this class.
 */
@Database(entities = [LibraryEntity::class], version = 1, exportSchema = false)
@TypeConverters(DataConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun libraryDao(): LibraryDao

    companion object {
        private var INSTANCE: AppDatabase? = null

        /**
         * applicationContext keeps the shared instance from holding an Activity alive.
         */
        @Synchronized
        fun getDatabase(context: Context): AppDatabase = INSTANCE
            ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "miretra.db")
                .build().also { INSTANCE = it }

        /**
         * Drops the reference without closing the database; the next getDatabase call builds a
         * fresh one.
         */
        @Synchronized
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
