/*
 * Holds a user's id, username, login and balance, with balance an Int.
 */
package com.miretra.client.data.model

data class Profile(
    val userId: Int,
    val username: String,
    val login: String,
    val balance: Int
)
