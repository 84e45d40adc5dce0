/*
 * Runs Facebook or Google sign-in through the repository. The repository's callback stores an
 * error string in errorMessage and then runs the caller's completion.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.AuthRepository

import io.reactivex.disposables.Disposable

class AuthViewModel(private val repository: AuthRepository) : ViewModel() {

    private var disposable: Disposable? = null

    /**
     * Holds the value from the last finished login callback, so read it inside completion.
     */
    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun loginWithFacebook(token: String, completion: () -> Unit) {
        // Disposes any earlier request, so only the latest login can update errorMessage.
        disposable?.dispose()
        disposable = repository.loginWithFacebook(token) {
            errorMessage = it
            completion()
        }
    }

    fun loginWithGoogle(token: String, completion: () -> Unit) {
        disposable?.dispose()
        disposable = repository.loginWithGoogle(token) {
            errorMessage = it
            completion()
        }
    }

}
