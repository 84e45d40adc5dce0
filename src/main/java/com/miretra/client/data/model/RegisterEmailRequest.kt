/*
 * JSON body of registerWithEmail; Gson writes the three properties by name.
 */
package com.miretra.client.data.model

data class RegisterEmailRequest(
    val username: String,
    val email: String,
    val password: String
)
