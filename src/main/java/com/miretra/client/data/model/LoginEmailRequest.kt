/*
 * Holds an email and password for login and checks both together.
 */
package com.miretra.client.data.model

import com.miretra.client.util.TextValidator

data class LoginEmailRequest(
    val email: String,
    val password: String
) {
    fun isValid(): Boolean {
        // The email is tested with isUsername; the password check is skipped if that fails.
        return TextValidator.isUsername(email) && TextValidator.isPassword(password)
    }
}
