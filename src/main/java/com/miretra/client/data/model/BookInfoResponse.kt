/*
 * Wraps a single Book under data, the same shape as AuthorInfoResponse.
 */
package com.miretra.client.data.model

data class BookInfoResponse(
    val data: Book
)
