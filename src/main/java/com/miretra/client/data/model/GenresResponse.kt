/*
 * Pairs a list of Genre items with the Meta paging values.
 */
package com.miretra.client.data.model

data class GenresResponse(
    val data: List<Genre>,
    val meta: Meta
)
