/*
 * Reads and clears the signed-in user kept in PreferenceData and refreshes the balance from the
 * server. getBalance is the only call here that writes back: on success it saves user_id and
 * amount before the callback runs, so anything reading PreferenceData inside the callback sees the
 * new values.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.BalanceResponse
import com.miretra.client.data.model.Profile
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProfileRepository(
    private val apiService: ApiService,
    private val preferenceData: PreferenceData
) {
    fun clearProfileInfo() {
        preferenceData.clearUser()
    }

    fun getBalance(completion: (BalanceResponse?, String) -> Unit): Disposable {
        return apiService.getBalance()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val res = it.body()
                if (res != null && it.isSuccessful) {
                    preferenceData.userId = res.user_id
                    preferenceData.balance = res.amount
                    completion(res, "Success")
                } else {
                    // Unlike PaymentRepository.getBalance, a failed response here gets its own
                    // text and leaves the stored userId and balance untouched.
                    completion(null, "Cannot get balance info")
                }
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Synchronous: the callback runs at once on the calling thread with the cached profile, and no
     * network call is made.
     */
    fun getUser(completion: (Profile?) -> Unit){
        completion(preferenceData.user)
    }
}
