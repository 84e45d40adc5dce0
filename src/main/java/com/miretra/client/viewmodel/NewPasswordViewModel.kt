/*
 * Submits a new password for a login through the repository, stores the reported error in
 * errorMessage and then runs completion; onCleared cancels a request still in flight.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.NewPasswordRepository

import io.reactivex.disposables.Disposable

class NewPasswordViewModel(private val repository: NewPasswordRepository): ViewModel() {

    private lateinit var disposable: Disposable
    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    fun setNewPassword(login: String, password: String, completion: () -> Unit) {
        // A repeated call disposes the earlier request first, so only the latest one's callback
        // reaches completion.
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
        disposable = repository.setNewPassword(login, password) { error ->
            errorMessage = error
            completion()
        }
    }

}
