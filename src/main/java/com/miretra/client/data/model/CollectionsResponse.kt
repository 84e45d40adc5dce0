/*
 * Pairs collections with a Meta that, unlike the author and book lists, may be null.
 */
package com.miretra.client.data.model

data class CollectionsResponse(
    val data: List<Collection>,
    val meta: Meta?
)
