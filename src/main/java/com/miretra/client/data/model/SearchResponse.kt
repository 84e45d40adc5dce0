/*
 * Answer of search, pairing a books response with a list of authors.
 */
package com.miretra.client.data.model

data class SearchResponse(
    val books: BooksResponse,
    val authors: List<Author>
)
