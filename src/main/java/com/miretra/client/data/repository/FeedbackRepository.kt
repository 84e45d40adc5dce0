/*
 * Sends feedback text to the API on an IO thread and reports back on the main thread. The callback
 * gets the parsed body, or null on any failure, along with a message for the user.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.SimpleResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FeedbackRepository(
        private val apiService: ApiService
) {

    fun sendFeedback(feedback: String, completion: (SimpleResponse?, String) -> Unit): Disposable {
        return apiService.sendFeedback(feedback).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({response ->
                    response.body()?.let {
                        // Success needs both a body and a successful status; a missing body falls
                        // through to the elvis branch with the same failure text.
                        if (response.isSuccessful) {
                            completion(it, "Feedback sent successfully")
                        } else {
                            completion(null, "Cannot sent feedback")
                        }
                    } ?: completion(null, "Cannot sent feedback")
                }, { error ->
                    completion(null, error.message ?: "Unknown error")
                })
    }
}
