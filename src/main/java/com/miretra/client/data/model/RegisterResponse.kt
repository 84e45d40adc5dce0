/*
 * Answer of both register calls; Gson fills message from the JSON.
 */
package com.miretra.client.data.model

data class RegisterResponse(
    val message: String
)
