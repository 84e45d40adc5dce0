/*
 * Names a collection and records how many books it contains.
 */
package com.miretra.client.data.model

class Collection(
    val id: Int,
    val name: String,
    val books_count: Int
)
