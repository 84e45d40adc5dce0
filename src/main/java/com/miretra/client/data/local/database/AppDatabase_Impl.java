/*
 * Implements AppDatabase on Room's runtime: an open helper that creates, checks and opens the
 * library table, an invalidation tracker that reports changes to it, and one shared LibraryDao.
 * Room calls the two create methods while setting the instance up; RoomOpenHelper then calls
 * createAllTables for a new file, onValidateSchema to check the table, and onOpen on every open.
 */
package com.miretra.client.data.local.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.miretra.client.data.local.database.dao.LibraryDao;
import com.miretra.client.data.local.database.dao.LibraryDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Written in the form room-compiler 2.3.0 generates (no annotation processing in this build).
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so the unlocked read in libraryDao sees a fully built DAO written by another thread.
  private volatile LibraryDao _libraryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) gives RoomOpenHelper schema version 1, which must equal the version in
    // AppDatabase's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types and NOT NULL flags here must match the Columns built in onValidateSchema or
        // opening fails; id is nullable so AUTOINCREMENT assigns it when an insert leaves it null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `library` (`email_or_phone` TEXT NOT NULL, `book_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `thumbnail` TEXT, `cover` TEXT, `authors` TEXT, `price` INTEGER NOT NULL, `is_downloaded` INTEGER NOT NULL, `read_time` INTEGER NOT NULL, `read_position` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // Makes the pair (book_id, email_or_phone) unique: one login holds a book once, other
        // logins may each hold it, and a repeated pair is handled by the DAO's conflict strategy.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_library_book_id_email_or_phone` ON `library` (`book_id`, `email_or_phone`)");
        // Room's bookkeeping table; RoomOpenHelper reads the row with id 42 on open to compare its
        // hash with the expected one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written is the same string passed to RoomOpenHelper below as the identity hash,
        // so a new file passes that comparison.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c3f0e5a2b9d4c18a6e1f2b3d4c5a697')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `library`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection goes to the base class and the invalidation tracker starts on it before
        // any callback runs, so change tracking for library is live by then.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // A false result makes RoomOpenHelper throw with the Expected/Found text, so the app won't
      // run against a library table shaped unlike LibraryEntity.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLibrary = new HashMap<String, TableInfo.Column>(11);
        // Arguments: name, SQL type, notNull, primary key position (0 means not a key), default
        // value, origin.
        _columnsLibrary.put("email_or_phone", new TableInfo.Column("email_or_phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("authors", new TableInfo.Column("authors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("price", new TableInfo.Column("price", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("is_downloaded", new TableInfo.Column("is_downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("read_time", new TableInfo.Column("read_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrary.put("read_position", new TableInfo.Column("read_position", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The single key column, position 1, with notNull false to match the nullable id in the
        // CREATE statement.
        _columnsLibrary.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLibrary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLibrary = new HashSet<TableInfo.Index>(1);
        // Same name, uniqueness and column order as the CREATE UNIQUE INDEX; listing the columns
        // the other way round would fail the comparison.
        _indicesLibrary.add(new TableInfo.Index("index_library_book_id_email_or_phone", true, Arrays.asList("book_id","email_or_phone")));
        final TableInfo _infoLibrary = new TableInfo("library", _columnsLibrary, _foreignKeysLibrary, _indicesLibrary);
        final TableInfo _existingLibrary = TableInfo.read(_db, "library");
        if (! _infoLibrary.equals(_existingLibrary)) {
          return new RoomOpenHelper.ValidationResult(false, "library(com.miretra.client.data.local.database.entity.LibraryEntity).\n"
                  + " Expected:\n" + _infoLibrary + "\n"
                  + " Found:\n" + _existingLibrary);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7c3f0e5a2b9d4c18a6e1f2b3d4c5a697", "1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f60");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "library");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `library`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log into the main file; VACUUM then runs only outside a
      // transaction, where SQLite allows it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LibraryDao libraryDao() {
    // Double-checked locking: the lock is taken only until the DAO exists, and the second check
    // stops two threads that both saw null from each building one.
    if (_libraryDao != null) {
      return _libraryDao;
    } else {
      synchronized(this) {
        if(_libraryDao == null) {
          _libraryDao = new LibraryDao_Impl(this);
        }
        return _libraryDao;
      }
    }
  }
}
