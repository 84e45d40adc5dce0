/*
 * Wraps a single Author under a data field.
 */
package com.miretra.client.data.model

data class AuthorInfoResponse(
    val data: Author
)
