/*
 * Carries a single Boolean status flag as an equality-comparable data class.
 */
package com.miretra.client.data.model

data class PaymentStatusResponse(
    val status: Boolean
)
