/*
 * Holds a url string and an error string, both declared non-null.
 */
package com.miretra.client.data.model

data class PaymentPaymeResponse(
    val url: String,
    val error: String,
)
