/*
 * JSON body of registerWithPhone, with phone in place of email.
 */
package com.miretra.client.data.model

data class RegisterPhoneRequest(
    val username: String,
    val phone: String,
    val password: String
)
