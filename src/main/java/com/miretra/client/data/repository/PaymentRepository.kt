/*
 * Wraps the balance and payment endpoints, each returning a Disposable and calling back on the
 * main thread with the body plus "Success", or null plus an error text. All four methods repeat
 * the same check: a non-null body with a 2xx status counts as success, anything else gives
 * "Unknown error", and a thrown error passes its own message. The PayPal request reads userId from
 * PreferenceData, which ProfileRepository.getBalance writes; this class's own getBalance does not
 * store it.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.BalanceResponse
import com.miretra.client.data.model.PaymentPaymeResponse
import com.miretra.client.data.model.PaymentStatusResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PaymentRepository(private val apiService: ApiService, private val preferenceData: PreferenceData){

    fun getBalance(completion: (BalanceResponse?, String) -> Unit): Disposable{
        return apiService.getBalance()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val res = it.body()
                if (res != null && it.isSuccessful) {
                    completion(res, "Success")
                } else {
                    completion(null, "Unknown error")
                }
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * userId is read at call time, so whatever value was saved earlier, for example by
     * ProfileRepository.getBalance, is what gets sent.
     */
    fun paymentPayPal(amount: Long, completion: (PaymentPaymeResponse?, String) -> Unit): Disposable{
        return apiService.paymentPayPal(amount, preferenceData.userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val res = it.body()
                if (res != null && it.isSuccessful) {
                    completion(res, "Success")
                } else {
                    completion(null, "Unknown error")
                }
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    fun getPayPalStatus(token: String, completion: (PaymentStatusResponse?, String) -> Unit): Disposable{
        return apiService.getPayPalStatus(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val res = it.body()
                if (res != null && it.isSuccessful) {
                    completion(res, "Success")
                } else {
                    completion(null, "Unknown error")
                }
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    fun getPaymeUrl(amount: Long, completion: (PaymentPaymeResponse?, String) -> Unit): Disposable{
        // The amount is multiplied by 100 before sending, so 25 goes out as 2500.
        return apiService.getPaymeUrl(amount * 100)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val res = it.body()
                if (res != null && it.isSuccessful) {
                    completion(res, "Success")
                } else {
                    completion(null, "Unknown error")
                }
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }
}
