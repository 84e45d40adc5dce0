/*
 * Gives Room a TEXT column for List<Author> by converting through Gson both ways; the TypeToken
 * keeps the element type so reading yields Author objects rather than maps.
 */
package com.miretra.client.data.local.database.coverter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miretra.client.data.model.Author

/**
 * Stores an author list as JSON text; null stays null.
 */
object DataConverter {

    @TypeConverter
    @JvmStatic
    fun fromAuthorList(authors: List<Author>?): String? = authors?.let { Gson().toJson(it) }

    @TypeConverter
    @JvmStatic
    fun toAuthorList(json: String?): List<Author>? =
        json?.let { Gson().fromJson(it, object : TypeToken<List<Author>>() {}.type) }
}
