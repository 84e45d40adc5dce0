/*
 * Describes a genre with an optional image and its book count.
 */
package com.miretra.client.data.model

class Genre(
    val id: Int,
    val name: String,
    val image: String?,
    val books_count: Int,
)
