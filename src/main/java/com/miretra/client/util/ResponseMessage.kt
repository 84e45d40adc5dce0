package com.miretra.client.util

import android.content.Context
import com.miretra.client.R

/**
 * Turns a failed request's HTTP code into a message: each request kind names the codes it knows,
 * 5xx is a server error and any other code the general error.
 */
class ResponseMessage(private val context: Context) {

    private fun message(code: Int, vararg known: Pair<Int, Int>): String = context.getString(
        known.firstOrNull { it.first == code }?.second
            ?: if (code >= 500) R.string.msg_server_error else R.string.msg_other_error
    )

    fun registerEmail(code: Int) = message(code, 401 to R.string.msg_wrong_credentials, 409 to R.string.msg_login_taken)

    fun registerPhone(code: Int) = message(code, 409 to R.string.msg_login_taken)

    fun loginEmail(code: Int) = message(code, 401 to R.string.msg_wrong_credentials, 404 to R.string.msg_unknown_account)

    fun loginPhone(code: Int) = loginEmail(code)

    fun forgotPasswordEmail(code: Int) = message(code, 404 to R.string.msg_unknown_account)

    fun forgotPasswordPhone(code: Int) = forgotPasswordEmail(code)

    fun confirmPhone(code: Int) = message(code, 422 to R.string.msg_wrong_code)

    fun simpleRequest(code: Int) = message(code)
}
