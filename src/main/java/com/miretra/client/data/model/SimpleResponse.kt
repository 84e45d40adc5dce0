/*
 * Message-only answer shared by the wishlist, purchase, rating and password calls.
 */
package com.miretra.client.data.model

data class SimpleResponse(
    val message: String
)
