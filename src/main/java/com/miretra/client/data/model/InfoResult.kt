/*
 * Wraps a list of Info entries under a single data field.
 */
package com.miretra.client.data.model

data class InfoResult(
    val data: List<Info>
)
