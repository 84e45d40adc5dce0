/*
 * Sends a new password for a login and reports back on the main thread through a callback that
 * gets null on success or a message otherwise.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.SimpleResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class NewPasswordRepository(private val service: ApiService, private val responseMessage: ResponseMessage) {

    private fun onResponse(response: Response<SimpleResponse>, completion: (String?) -> Unit) {
        var message: String? = null
        // A missing body and a non-2xx status both count as failure, and the message comes from
        // ResponseMessage keyed by the HTTP code.
        if ((response.body() == null) || !response.isSuccessful) {
            message = responseMessage.simpleRequest(response.code())
        }
        completion(message)
    }

    fun setNewPassword(login: String, password: String, completion: (String?) -> Unit): Disposable {
        // Network errors such as timeouts never reach onResponse; the throwable's message, or the
        // fixed fallback, goes to the same callback.
        return service.newPassword(login, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, { e ->
                completion(e.message ?: "Oops, something went wrong :(")
            })
    }
}
