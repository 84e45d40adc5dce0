/*
 * Describes one book; only id, title and thumbnail have no defaults, and thumbnail may still be
 * null.
 */
package com.miretra.client.data.model

class Book(
    val id: Int,
    val title: String,
    val thumbnail: String?,
    val price: Int = 0,
    val rating: Float? = null,
    val authors: List<Author>? = emptyList(),
    val genres: List<Genre>? = emptyList(),
    val inwishlist: Boolean = false,
    val purchased: Boolean = false,
    val cover: String? = null,
    val annotation: String? = null,
    val user_rate: Int? = null,
    val size: Int? = null,
    val year: String? = null,
    val isbn: String? = null,
    val script: String? = null,
    val language: String? = null,
    val publisher: Publisher? = null,
    val related_book: Book? = null
)
