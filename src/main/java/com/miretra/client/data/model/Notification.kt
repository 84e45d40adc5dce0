/*
 * Holds one notification; img may be null and date is a Long.
 */
package com.miretra.client.data.model

class Notification(
    val id: Int,
    val title: String,
    val img: String?,
    val content: String,
    val date: Long
)
