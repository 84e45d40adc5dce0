/*
 * Holds the signed-in user's profile fields, which isActiveUser fills and updateProfileInfo
 * refreshes. updateProfileInfo fetches the balance response and calls success only when the user
 * id or the amount has changed.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.repository.ProfileRepository

import io.reactivex.disposables.Disposable

class ProfileViewModel(private val repository: ProfileRepository) : ViewModel() {
    private var disposable: Disposable? = null

    var username = ""
    var login = ""
    var balance = 0
    /**
     * Stays at -1 until a profile or balance response supplies a real id.
     */
    var userId = -1


    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun isActiveUser(completion: (Boolean) -> Unit) {
        repository.getUser { profile ->
            profile?.let {
                username = profile.username
                login = profile.login
                userId = profile.userId
                balance = profile.balance
            }
            // The fields keep their old values when profile is null, and completion then reports
            // false.
            completion(profile != null)
        }
    }

    fun updateProfileInfo(success: () -> Unit) {
        // Disposes any pending balance request so only the newest one can update the fields.
        disposable?.dispose()

        disposable = repository.getBalance { response, _ ->
            if (response != null) {
                // success fires once per response: when both change, the amount branch calls it.
                if (userId != response.user_id) {
                    userId = response.user_id
                    if (balance == response.amount) success()
                }
                if (balance != response.amount) {
                    balance = response.amount
                    success()
                }
            }
        }
    }

    fun clearProfileInfo() {
        repository.clearProfileInfo()
    }
}
