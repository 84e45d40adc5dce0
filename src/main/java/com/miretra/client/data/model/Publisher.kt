/*
 * Holds a publisher's id, name, nullable logo and books_count as an Int.
 */
package com.miretra.client.data.model

class Publisher(
    val id: Int,
    val name: String,
    val logo: String?,
    val books_count: Int
)
