/*
 * Stores one book in a user's library as a Room row; the unique index allows one row per book_id
 * and email_or_phone pair, and Room generates id on insert while it is null.
 */
package com.miretra.client.data.local.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import com.miretra.client.data.model.Author

/**
 * Only cover, is_downloaded, read_time and read_position can change after construction.
 */
@Entity(tableName = "library", indices = [Index(value = ["book_id", "email_or_phone"], unique = true)])
class LibraryEntity(
    val email_or_phone: String,
    val book_id: Int,
    val title: String,
    val thumbnail: String?,
    var cover: String?,
    val authors: List<Author>?,
    val price: Int,
    var is_downloaded: Boolean,
    var read_time: Long,
    var read_position: String?,
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null


)
