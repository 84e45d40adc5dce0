/*
 * Pairs a list of authors with its Meta, which cannot be null here.
 */
package com.miretra.client.data.model

data class AuthorsResponse(
    val data: List<Author>,
    val meta: Meta
)
