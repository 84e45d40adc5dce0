/*
 * Holds paging numbers such as current_page, last_page, per_page, total, from and to.
 */
package com.miretra.client.data.model

class Meta(
    val path: String,
    val current_page: Int,
    val total: Int,
    val from: Int,
    val to: Int,
    val last_page: Int,
    val per_page: Int
)
