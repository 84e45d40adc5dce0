/*
 * Confirms a phone verification code for either password recovery or registration. The
 * repository's callback writes errorMessage and then runs completion.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.ConfirmPhoneRepository

import io.reactivex.disposables.Disposable

class ConfirmPhoneViewModel(private val repository: ConfirmPhoneRepository) : ViewModel() {

    private var disposable: Disposable? = null

    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun confirm(phone: String, code: String, forgotPassword: Boolean, completion: () -> Unit) {
        // Disposing the earlier request first means a second confirm cannot be overwritten by a
        // stale callback.
        disposable?.dispose()
        // forgotPassword selects the repository call, and both branches store the result the same
        // way.
        disposable = if (forgotPassword) {
            repository.confirmForgotPassword(phone, code) {
                errorMessage = it
                completion()
            }
        } else {
            repository.confirmRegister(phone, code) {
                errorMessage = it
                completion()
            }
        }
    }

}
