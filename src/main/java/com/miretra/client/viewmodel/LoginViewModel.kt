/*
 * Performs a login with the given credentials through the repository, stores the error it reports
 * in errorMessage and then calls completion.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.LoginRepository

import io.reactivex.disposables.Disposable

class LoginViewModel(private val repository: LoginRepository): ViewModel() {

    private lateinit var disposable: Disposable
    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    fun login(login: String, password: String, completion: () -> Unit) {
        // Disposing the previous attempt first means only the latest login's callback sets
        // errorMessage and calls completion.
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
        disposable = repository.login(login, password) { error ->
            errorMessage = error
            completion()
        }
    }

}
