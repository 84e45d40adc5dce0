/*
 * Carries an integer balance amount for the user identified by user_id.
 */
package com.miretra.client.data.model

data class BalanceResponse(
    val amount: Int,
    val user_id: Int,
)
