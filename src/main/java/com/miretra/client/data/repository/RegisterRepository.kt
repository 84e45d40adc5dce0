/*
 * Registers a user by email or phone and gives a callback null on success or an error message on
 * failure. register picks the endpoint, stores that choice in isEmail, and onResponse later reads
 * the flag to pick the email or phone message for the status code.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.RegisterEmailRequest
import com.miretra.client.data.model.RegisterPhoneRequest
import com.miretra.client.data.model.RegisterResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage
import com.miretra.client.util.extension.isEmail
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class RegisterRepository(
    private val service: ApiService,
    private val responseMessage: ResponseMessage
) {

    /**
     * register writes this before subscribing, and onResponse reads it on the main thread, so
     * error messages follow the channel of the most recent register call.
     */
    private var isEmail = true

    private fun onResponse(response: Response<RegisterResponse>, completion: (String?) -> Unit) {
        completion(
            when {
                // Success needs both a 2xx status and a parsed body; a 2xx reply with no body
                // falls through to the code-based message.
                response.body() != null && response.isSuccessful -> null
                isEmail -> responseMessage.registerEmail(response.code())
                else -> responseMessage.registerPhone(response.code())
            }
        )
    }

    fun register(username: String, login: String, password: String, completion: (String?) -> Unit): Disposable {
        val observable: Observable<Response<RegisterResponse>> = if (login.isEmail()) {
            isEmail = true
            val request = RegisterEmailRequest(username, login, password)
            service.registerWithEmail(request)
        } else {
            isEmail = false
            val phone = when {
                // A phone login gets a leading plus when it lacks one, e.g. 15551234 becomes
                // +15551234.
                login.first() != '+' -> "+$login"
                else -> login
            }
            val request = RegisterPhoneRequest(username, phone, password)
            service.registerWithPhone(request)
        }

        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                // Transport errors pass the throwable's own message instead of a status-code
                // message.
                completion(it.message ?: "Unknown error :(")
            })
    }
}
