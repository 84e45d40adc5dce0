/*
 * Adapts books and authors to the floating search view's suggestion type, which is Parcelable, so
 * the id, display name and image survive being parcelled.
 */
package com.miretra.client.data.model

import android.os.Parcel
import android.os.Parcelable
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

/**
 * A search suggestion for a book (its title) or an author (the name).
 */
class SearchResult(val id: Int, private val name: String, val image: String?) : SearchSuggestion {

    constructor(book: Book) : this(book.id, book.title, book.thumbnail)

    constructor(author: Author) : this(author.id, author.name, author.thumbnail)

    override fun getBody() = name

    override fun describeContents() = 0

    /**
     * Writes id, name, image in this order; createFromParcel must read them back in the same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(image)
    }

    companion object CREATOR : Parcelable.Creator<SearchResult> {
        /**
         * A null name read back becomes an empty string, since name is non-null.
         */
        override fun createFromParcel(source: Parcel) =
            SearchResult(source.readInt(), source.readString() ?: "", source.readString())

        override fun newArray(size: Int) = arrayOfNulls<SearchResult>(size)
    }
}
