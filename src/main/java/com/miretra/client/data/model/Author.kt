/*
 * Holds one author record; only name is required, and every other field defaults to zero or null.
 */
package com.miretra.client.data.model

class Author(
    val id: Int = 0,
    val name: String,
    val thumbnail: String? = null,
    val books_count: Int = 0,
    val bio: String? = null,
    val birth_date: String? = null,
    val death_date: String? = null,
    val counrty: String? = null
)
