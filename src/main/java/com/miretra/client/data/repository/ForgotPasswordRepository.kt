/*
 * Starts password recovery for a login that is either an email or a phone. The isEmail check picks
 * which endpoint to call and which set of ResponseMessage texts explains a failure.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.SimpleResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage
import com.miretra.client.util.extension.isEmail
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class ForgotPasswordRepository(
        private val service: ApiService,
        private val responseMessage: ResponseMessage
) {
    /**
     * Set by sendRequest before subscribing and read later by onResponse when the response
     * arrives, so the error text matches the endpoint that was called.
     */
    private var isEmail = true

    private fun onResponse(response: Response<SimpleResponse>, function: (String?) -> Unit) {
        val res: String? = if (response.body() == null || !response.isSuccessful) {
            // Failure text depends on both the login kind and the HTTP status code; success passes
            // null.
            if (isEmail) responseMessage.forgotPasswordEmail(response.code()) else responseMessage.forgotPasswordPhone(response.code())
        } else {
            null
        }
        function(res)
    }

    fun sendRequest(login: String, completion: (String?) -> Unit): Disposable {
        isEmail = login.isEmail()

        return if (isEmail) {
            service.forgotPasswordEmail(login).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        onResponse(response, completion)
                    }, { error ->
                        completion(error.message ?: "Unknown error :(")
                    })
        } else {
            // Non-email logins are sent unchanged; unlike phone confirmation, no '+' prefix is
            // added here.
            service.forgotPasswordPhone(login).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        onResponse(response, completion)
                    }, { error ->
                        completion(error.message ?: "Unknown error :(")
                    })
        }
    }
}
