/*
 * Sends feedback text through the repository and reports success as a Boolean.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.FeedbackRepository

import io.reactivex.disposables.Disposable

class FeedbackViewModel(private val repository: FeedbackRepository) : ViewModel() {

    private var disposable: Disposable? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun sendFeedback(content: String, success: (Boolean) -> Unit) {
        // The second callback argument is ignored, so success(true) means only that a response
        // object arrived.
        disposable = repository.sendFeedback(content) { response, _ ->
            success(response != null)
        }
    }

}
