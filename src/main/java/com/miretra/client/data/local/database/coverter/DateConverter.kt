/*
 * Converts between java.sql.Date and epoch milliseconds for Room.
 */
package com.miretra.client.data.local.database.coverter

import androidx.room.TypeConverter

import java.sql.Date

object DateConverter {

    @TypeConverter
    fun toDate(timestamp: Long): Date {
        return Date(timestamp)
    }

    /**
     * A null date is stored as -1, which toDate turns back into a non-null Date.
     */
    @TypeConverter
    fun toTimestamp(date: Date?):Long {
        return date?.time ?: -1L
    }
}
