/*
 * Holds a login token, user identity fields and an error string, all non-null.
 */
package com.miretra.client.data.model

data class LoginResponse(
    val token: String,
    val username: String,
    val email: String,
    val facebookId: String,
    val error: String
)
