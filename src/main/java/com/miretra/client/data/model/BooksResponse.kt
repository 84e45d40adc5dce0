/*
 * Pairs a list of books with a Meta that cannot be null.
 */
package com.miretra.client.data.model

data class BooksResponse(
    val data: List<Book>,
    val meta: Meta
)
