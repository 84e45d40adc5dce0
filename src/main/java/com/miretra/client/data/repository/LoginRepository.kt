/*
 * Signs a user in by email or phone and reports the outcome through one callback, where null means
 * success and any string is an error message to show. login picks the request type, runs the call
 * on the IO scheduler and delivers the result on the main thread. onResponse then either stores
 * the username, login and token in PreferenceData or maps the HTTP code to a message. The returned
 * Disposable belongs to the caller, who disposes it.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.LoginEmailRequest
import com.miretra.client.data.model.LoginPhoneRequest
import com.miretra.client.data.model.LoginResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage
import com.miretra.client.util.TextValidator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import timber.log.Timber

class LoginRepository(
    private val service: ApiService,
    private val preferenceData: PreferenceData,
    private val responseMessage: ResponseMessage
) {
    /**
     * Success needs both a 2xx status and a non-null body, so a 200 with an empty body still takes
     * the error branch and gets a message for its code.
     */
    private fun onResponse(response: Response<LoginResponse>, login: String , completion: (String?) -> Unit) {
        var message: String? = null
        val res = response.body()
        if (res != null && response.isSuccessful) {
            preferenceData.setUser(res.username, login, res.token)
            Timber.tag("token").i("after login")
        } else {
            message = if (TextValidator.isEmail(login)) responseMessage.loginEmail(response.code())
            else responseMessage.loginPhone(response.code())
        }
        completion(message)
    }

    fun login(login: String, password: String, completion: (String?) -> Unit): Disposable {
        // Decides which endpoint is called; onResponse picks the message table from the same login.
        val isEmail = TextValidator.isEmail(login)
        Timber.tag("token").i("before login")
        val observable =
            if (isEmail) service.loginWithEmail(LoginEmailRequest(login, password))
            else service.loginWithPhone(LoginPhoneRequest(login, password))
        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, login,completion)
            }, { e ->
                completion(e.message ?: "Unknown error")
            })
    }
}
