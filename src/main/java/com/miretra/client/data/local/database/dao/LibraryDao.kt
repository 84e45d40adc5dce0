/*
 * Declares Room access to the library table, where every read filters by one login in
 * email_or_phone and returns LiveData that Room refreshes when the table changes.
 */
package com.miretra.client.data.local.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Update

import com.miretra.client.data.local.database.entity.LibraryEntity

@Dao
interface LibraryDao {

    /**
     * Clears rows for every login, not just one.
     */
    @Query("DELETE FROM library")
    fun deleteAll()

    /**
     * Rows are matched by the primary key id, and the returned count is how many were changed.
     */
    @Update(onConflict = REPLACE)
    fun update(book: LibraryEntity): Int

    @Query("SELECT * FROM library WHERE email_or_phone=:login")
    fun loadAllBooks(login: String): LiveData<List<LibraryEntity>>

    /**
     * Because of the unique book_id and email_or_phone index, inserting a pair that already exists
     * leaves the stored row unchanged.
     */
    @Insert(onConflict = IGNORE)
    fun insert(book: LibraryEntity)

    /**
     * Rows with read_time 0 or less are skipped, so unread books never count. Both the inner and
     * the outer query filter by login.
     */
    @Query("SELECT * FROM library WHERE email_or_phone=:login AND read_time IN (SELECT MAX(read_time) FROM library WHERE email_or_phone=:login AND read_time > 0 ) LIMIT 1")
    fun loadLastReadBook(login:String):LiveData<LibraryEntity>

    /**
     * Emits the matching row, or null when this login has no row for bookId.
     */
    @Query("SELECT * FROM library WHERE  email_or_phone=:login AND book_id=:bookId LIMIT 1")
    fun isAvailableBook(login: String, bookId: Int):LiveData<LibraryEntity>

    @Delete
    fun delete(book: LibraryEntity): Int
}
