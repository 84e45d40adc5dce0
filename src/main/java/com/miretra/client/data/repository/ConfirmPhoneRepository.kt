/*
 * Confirms a phone number with a code, either for a password reset or to finish registration. Each
 * public method prefixes '+' to the number when missing and calls the API on an IO thread. It then
 * hands the Response to a private handler on the Android main thread. The callback gets null on
 * success or a message to show. A successful registration also saves the username, phone and token
 * to preferences before the callback runs. Callers hold the returned Disposable.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.LoginResponse
import com.miretra.client.data.model.SimpleResponse
import com.miretra.client.data.remote.ApiService
import com.miretra.client.util.ResponseMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class ConfirmPhoneRepository(
        private val service: ApiService,
        private val preferenceData: PreferenceData,
        private val responseMessage: ResponseMessage
) {
    /**
     * A missing body or a non-successful status gives one fixed message, whatever the HTTP code.
     */
    private fun onForgotPasswordResponse(response: Response<SimpleResponse>, function: (String?) -> Unit) {
        val res: String? = if (response.body() == null || !response.isSuccessful) {
            "Oops, something went wrong :("
        } else {
            null
        }
        function(res)
    }

    private fun onRegisterResponse(response: Response<LoginResponse>, phone: String, function: (String?) -> Unit) {
        val responseBody = response.body()

        val res: String? = if (responseBody != null && response.isSuccessful) {
            // Stores the '+'-prefixed number, so the saved phone matches what was sent to the
            // server.
            preferenceData.setUser(responseBody.username, phone, responseBody.token)
            null
        } else {
            // ResponseMessage maps the HTTP status code to the text shown, so each failure code
            // can get its own message.
            responseMessage.confirmPhone(response.code())
        }
        function(res)
    }

    //forgot password
    fun confirmForgotPassword(phone: String, code: String, completion: (String?) -> Unit): Disposable {
        //add plus sign
        val phoneNumber = if (phone.first() == '+') phone else "+$phone"

        return service.confirmPhoneForPassword(phoneNumber, code).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    onForgotPasswordResponse(response, completion)
                }, { error ->
                    completion(error.message ?: "Oops, something went wrong :(")
                })
    }

    fun confirmRegister(phone: String, code: String, completion: (String?) -> Unit): Disposable {
        //add plus sign
        val phoneNumber = if (phone.first() == '+') phone else "+$phone"

        // Transport errors skip the handler and pass the throwable's message, or the fallback
        // text, straight to the callback.
        return service.confirmPhone(phoneNumber, code).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    onRegisterResponse(response, phoneNumber, completion)
                }, { error ->
                    completion(error.message ?: "Oops, something went wrong :(")
                })
    }
}
