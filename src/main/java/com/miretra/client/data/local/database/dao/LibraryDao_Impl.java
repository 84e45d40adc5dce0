/*
 * Implements LibraryDao on a Room database for a per-user table of library books. Writes go
 * through three entity adapters and one shared DELETE statement, and reads return LiveData. Each
 * write method first checks that it is not inside a suspending transaction, then runs in its own
 * transaction that is marked successful only after the statement completes, so an exception rolls
 * it back. Reads bind their arguments once and hand a Callable to the invalidation tracker, which
 * re-runs it whenever the library table changes while observed. The authors column passes through
 * DataConverter in both directions.
 */
package com.miretra.client.data.local.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.miretra.client.data.local.database.coverter.DataConverter;
import com.miretra.client.data.local.database.entity.LibraryEntity;
import com.miretra.client.data.model.Author;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LibraryDao_Impl implements LibraryDao {
  /**
   * Database that owns the transactions and the invalidation tracker every method here uses; each
   * adapter and statement below is tied to it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Writes a full row; built once in the constructor and reused by every insert call.
   */
  private final EntityInsertionAdapter<LibraryEntity> __insertionAdapterOfLibraryEntity;

  /**
   * Deletes by id only; no other field of the passed entity is read.
   */
  private final EntityDeletionOrUpdateAdapter<LibraryEntity> __deletionAdapterOfLibraryEntity;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<LibraryEntity> __updateAdapterOfLibraryEntity;

  /**
   * Shared DELETE statement for deleteAll, acquired and released around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LibraryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLibraryEntity = new EntityInsertionAdapter<LibraryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a constraint, without raising an
        // error, so an existing row with the same key is left as it was instead of being
        // overwritten.
        return "INSERT OR IGNORE INTO `library` (`email_or_phone`,`book_id`,`title`,`thumbnail`,`cover`,`authors`,`price`,`is_downloaded`,`read_time`,`read_position`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LibraryEntity value) {
        if (value.getEmail_or_phone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEmail_or_phone());
        }
        // book_id, price and read_time are bound with no null check, unlike the string and id
        // fields.
        stmt.bindLong(2, value.getBook_id());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getThumbnail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnail());
        }
        if (value.getCover() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCover());
        }
        // Authors are stored as one string built by DataConverter; a null result from the
        // converter stores NULL.
        final String _tmp = DataConverter.fromAuthorList(value.getAuthors());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        stmt.bindLong(7, value.getPrice());
        // The boolean is stored as an integer: true becomes 1, false becomes 0.
        final int _tmp_1 = value.is_downloaded() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.getRead_time());
        if (value.getRead_position() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRead_position());
        }
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getId());
        }
      }
    };
    this.__deletionAdapterOfLibraryEntity = new EntityDeletionOrUpdateAdapter<LibraryEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone; a null id binds NULL, which equals nothing, so no row is
        // deleted.
        return "DELETE FROM `library` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LibraryEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfLibraryEntity = new EntityDeletionOrUpdateAdapter<LibraryEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both a SET value and the WHERE key, bound from the same getter, so the row
        // keeps its id. With OR REPLACE, if the new values clash with a uniqueness constraint held
        // by another row, SQLite deletes that other row so this update can go through.
        return "UPDATE OR REPLACE `library` SET `email_or_phone` = ?,`book_id` = ?,`title` = ?,`thumbnail` = ?,`cover` = ?,`authors` = ?,`price` = ?,`is_downloaded` = ?,`read_time` = ?,`read_position` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LibraryEntity value) {
        if (value.getEmail_or_phone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEmail_or_phone());
        }
        stmt.bindLong(2, value.getBook_id());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getThumbnail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnail());
        }
        if (value.getCover() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCover());
        }
        final String _tmp = DataConverter.fromAuthorList(value.getAuthors());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        stmt.bindLong(7, value.getPrice());
        final int _tmp_1 = value.is_downloaded() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.getRead_time());
        if (value.getRead_position() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRead_position());
        }
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getId());
        }
        // Parameter 12 is the WHERE key; a null id matches no row, so nothing changes and handle
        // reports 0.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause: this removes the rows of every user, not only the current login.
        final String _query = "DELETE FROM library";
        return _query;
      }
    };
  }

  @Override
  public int delete(final LibraryEntity book) {
    // Room's check that this blocking call is not made inside a suspending transaction; it runs
    // before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total +=__deletionAdapterOfLibraryEntity.handle(book);
      // Marked successful only after handle returns; if handle throws, endTransaction rolls the
      // delete back.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the outer finally, so it is
    // handed back even when the DELETE or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final LibraryEntity book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLibraryEntity.insert(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<LibraryEntity> isAvailableBook(final String login, final int bookId) {
    final String _sql = "SELECT * FROM library WHERE  email_or_phone=? AND book_id=? LIMIT 1";
    // The query is bound once here and reused on every re-run, so the login and the book id stay
    // fixed for the life of this LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null login binds NULL, and "email_or_phone = NULL" is never true, so the result
    // is always empty for null input.
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, bookId);
    // The table array tells the tracker which table's changes trigger a new run; false means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"library"}, false, new Callable<LibraryEntity>() {
      @Override
      public LibraryEntity call() throws Exception {
        // A new cursor is opened on each run and closed in the finally block, while the bound
        // statement outlives it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the mapping does not depend on column order but
          // throws if a column is missing.
          final int _cursorIndexOfEmailOrPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "email_or_phone");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfAuthors = CursorUtil.getColumnIndexOrThrow(_cursor, "authors");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloaded");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "read_time");
          final int _cursorIndexOfReadPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "read_position");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final LibraryEntity _result;
          // moveToFirst is false on an empty result, which makes the emitted value null.
          if(_cursor.moveToFirst()) {
            final String _tmpEmail_or_phone;
            _tmpEmail_or_phone = _cursor.getString(_cursorIndexOfEmailOrPhone);
            final int _tmpBook_id;
            _tmpBook_id = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpThumbnail;
            _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final List<Author> _tmpAuthors;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAuthors);
            // Turns the stored author string back into a list, the reverse of the fromAuthorList
            // call used on write.
            _tmpAuthors = DataConverter.toAuthorList(_tmp);
            final int _tmpPrice;
            _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
            final boolean _tmpIs_downloaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            // Any nonzero value reads as true, so the 1 written for true reads back as true and 0
            // as false.
            _tmpIs_downloaded = _tmp_1 != 0;
            final long _tmpRead_time;
            _tmpRead_time = _cursor.getLong(_cursorIndexOfReadTime);
            final String _tmpRead_position;
            _tmpRead_position = _cursor.getString(_cursorIndexOfReadPosition);
            final Integer _tmpId;
            // id is the only column read with an isNull check, so a NULL id becomes a null
            // Integer.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _result = new LibraryEntity(_tmpEmail_or_phone,_tmpBook_id,_tmpTitle,_tmpThumbnail,_tmpCover,_tmpAuthors,_tmpPrice,_tmpIs_downloaded,_tmpRead_time,_tmpRead_position,_tmpId);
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
        // Releases the bound query once this Callable is garbage-collected, since every re-run
        // needs it until then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<LibraryEntity>> loadAllBooks(final String login) {
    final String _sql = "SELECT * FROM library WHERE email_or_phone=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"library"}, false, new Callable<List<LibraryEntity>>() {
      @Override
      public List<LibraryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEmailOrPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "email_or_phone");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfAuthors = CursorUtil.getColumnIndexOrThrow(_cursor, "authors");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloaded");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "read_time");
          final int _cursorIndexOfReadPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "read_position");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Sized from the row count; when no rows match, the result is an empty list, not null.
          final List<LibraryEntity> _result = new ArrayList<LibraryEntity>(_cursor.getCount());
          // The cursor starts before the first row, so the loop visits each row exactly once.
          while(_cursor.moveToNext()) {
            final LibraryEntity _item;
            final String _tmpEmail_or_phone;
            _tmpEmail_or_phone = _cursor.getString(_cursorIndexOfEmailOrPhone);
            final int _tmpBook_id;
            _tmpBook_id = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpThumbnail;
            _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final List<Author> _tmpAuthors;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAuthors);
            _tmpAuthors = DataConverter.toAuthorList(_tmp);
            final int _tmpPrice;
            _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
            final boolean _tmpIs_downloaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            _tmpIs_downloaded = _tmp_1 != 0;
            final long _tmpRead_time;
            _tmpRead_time = _cursor.getLong(_cursorIndexOfReadTime);
            final String _tmpRead_position;
            _tmpRead_position = _cursor.getString(_cursorIndexOfReadPosition);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            // One new entity is built per row and appended in cursor order.
            _item = new LibraryEntity(_tmpEmail_or_phone,_tmpBook_id,_tmpTitle,_tmpThumbnail,_tmpCover,_tmpAuthors,_tmpPrice,_tmpIs_downloaded,_tmpRead_time,_tmpRead_position,_tmpId);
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

  @Override
  public LiveData<LibraryEntity> loadLastReadBook(final String login) {
    // Both the inner query and the outer match filter by user; LIMIT 1 picks one of that user's
    // rows with the same read_time. Rows with read_time 0 or less never count, and if no row
    // qualifies MAX yields NULL, IN matches nothing and the LiveData emits null.
    final String _sql = "SELECT * FROM library WHERE email_or_phone=? AND read_time IN (SELECT MAX(read_time) FROM library WHERE email_or_phone=? AND read_time > 0 ) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The login fills both placeholders, the outer filter first and then the subquery, so both
    // refer to the same user. For that user's rows with read_time 0, 120 and 300, the subquery
    // yields 300 and the row with 300 is returned.
    int _argIndex = 1;
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    _argIndex = 2;
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"library"}, false, new Callable<LibraryEntity>() {
      @Override
      public LibraryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEmailOrPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "email_or_phone");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfAuthors = CursorUtil.getColumnIndexOrThrow(_cursor, "authors");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloaded");
          final int _cursorIndexOfReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "read_time");
          final int _cursorIndexOfReadPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "read_position");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final LibraryEntity _result;
          // Empty when the user has no row with read_time above 0, giving null.
          if(_cursor.moveToFirst()) {
            final String _tmpEmail_or_phone;
            _tmpEmail_or_phone = _cursor.getString(_cursorIndexOfEmailOrPhone);
            final int _tmpBook_id;
            _tmpBook_id = _cursor.getInt(_cursorIndexOfBookId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpThumbnail;
            _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final List<Author> _tmpAuthors;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAuthors);
            _tmpAuthors = DataConverter.toAuthorList(_tmp);
            final int _tmpPrice;
            _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
            final boolean _tmpIs_downloaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            _tmpIs_downloaded = _tmp_1 != 0;
            final long _tmpRead_time;
            _tmpRead_time = _cursor.getLong(_cursorIndexOfReadTime);
            final String _tmpRead_position;
            _tmpRead_position = _cursor.getString(_cursorIndexOfReadPosition);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _result = new LibraryEntity(_tmpEmail_or_phone,_tmpBook_id,_tmpTitle,_tmpThumbnail,_tmpCover,_tmpAuthors,_tmpPrice,_tmpIs_downloaded,_tmpRead_time,_tmpRead_position,_tmpId);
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

  @Override
  public int update(final LibraryEntity book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // The total stays 0 when the WHERE clause matches no row, so callers can detect a missing
      // row from the return value.
      _total +=__updateAdapterOfLibraryEntity.handle(book);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      // Ends the transaction on every path; without setTransactionSuccessful having run, the
      // update is rolled back.
      __db.endTransaction();
    }
  }
}
