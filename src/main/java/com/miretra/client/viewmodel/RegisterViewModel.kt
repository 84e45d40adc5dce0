/*
 * Sends a registration request through the repository and keeps the message it returns in
 * errorMessage for the caller to read in completion.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.RegisterRepository

import io.reactivex.disposables.Disposable

class RegisterViewModel(private val repository: RegisterRepository) : ViewModel() {
    private var disposable: Disposable? = null

    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun register(username: String, login: String, password: String, completion: () -> Unit) {
        // Disposes a pending registration before starting another, so only the latest one is
        // tracked.
        disposable?.dispose()
        disposable = repository.register(username, login, password, completion = { errorMessage ->
            this.errorMessage = errorMessage
            completion()
        })
    }
}
