/*
 * Wraps the publisher list that getAllPublishers returns under the key data.
 */
package com.miretra.client.data.model

data class PublishersResponse(
    val data: List<Publisher>
)
