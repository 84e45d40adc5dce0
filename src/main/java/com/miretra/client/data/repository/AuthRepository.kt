/*
 * Signs a user in with a Facebook or Google token. The request runs on the IO scheduler and the
 * result arrives on the Android main thread. A successful response with a body passes the
 * username, email and token to PreferenceData.setUser. The completion gets null on success and a
 * message otherwise.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.LoginResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class AuthRepository(
        private val service: ApiService,
        private val preferenceData: PreferenceData,
        private val responseMessage: ResponseMessage
) {
    /**
     * Both login methods use this. The message stays null only when a body exists and the status
     * is successful, so callers must treat any non-null string as a failure.
     */
    private fun onResponse(response: Response<LoginResponse>, function: (String?) -> Unit) {
        var message: String? = null
        val body = response.body()
        if (body != null && response.isSuccessful) {
            preferenceData.setUser(body.username, body.email, body.token)
        } else {
            message = responseMessage.registerEmail(response.code())
        }
        function(message)
    }

    /**
     * Network or conversion errors skip onResponse and report the throwable's message or a fixed
     * fallback. The caller owns the returned Disposable.
     */
    fun loginWithFacebook(token: String, completion: (String?) -> Unit): Disposable {
        return service.loginWithFacebook(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> onResponse(response, completion) },
                        { e -> completion(e.message ?: "Unknown error :(") })
    }

    /**
     * Same flow as loginWithFacebook; only the endpoint differs.
     */
    fun loginWithGoogle(token: String, completion: (String?) -> Unit): Disposable {
        return service.loginWithGoogle(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> onResponse(response, completion) },
                        { e -> completion(e.message ?: "Unknown error :(") })
    }
}
