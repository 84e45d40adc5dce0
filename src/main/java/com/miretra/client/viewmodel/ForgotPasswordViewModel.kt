/*
 * Sends a password-reset request for a login through the repository, saves the error it reports in
 * errorMessage and then runs the caller's completion; onCleared cancels the held request.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.ForgotPasswordRepository

import io.reactivex.disposables.Disposable

class ForgotPasswordViewModel(private val repository: ForgotPasswordRepository): ViewModel() {

    private lateinit var disposable: Disposable
    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        // Reading an unassigned lateinit field throws, so disposal is skipped if sendRequest never
        // ran.
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    fun sendRequest(login: String, completion: () -> Unit) {
        disposable = repository.sendRequest(login) { error ->
            errorMessage = error
            completion()
        }
    }

}
