/*
 * Holds a phone number and password for login and checks both together.
 */
package com.miretra.client.data.model

import com.miretra.client.util.TextValidator

data class LoginPhoneRequest(
    val phone: String,
    val password: String
) {
    fun isValid(): Boolean {
        // Both must pass; the password check is skipped if isPhone fails.
        return TextValidator.isPhone(phone) && TextValidator.isPassword(password)
    }
}
