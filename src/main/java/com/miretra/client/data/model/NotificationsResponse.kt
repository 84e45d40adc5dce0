/*
 * Pairs a list of Notification items with the Meta paging values.
 */
package com.miretra.client.data.model

data class NotificationsResponse(
    val data: List<Notification>,
    val meta: Meta
)
