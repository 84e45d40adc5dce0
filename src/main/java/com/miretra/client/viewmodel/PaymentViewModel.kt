/*
 * Wraps the payment repository calls for balance, Payme and PayPal, and adds every subscription to
 * one CompositeDisposable that onCleared clears. The balance and the Payme URL are stored as
 * fields for the caller to read after success, while PayPal results go straight to the callback.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.BalanceResponse
import com.miretra.client.data.repository.PaymentRepository

import io.reactivex.disposables.CompositeDisposable

class PaymentViewModel(private val repository: PaymentRepository) : ViewModel() {
    private val compositeDisposable = CompositeDisposable()

    var paymeUrl: String? = null
    var balance: BalanceResponse? = null

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    fun updateBalance(success: () -> Unit) {
        val disposable = repository.getBalance { response, _ ->
            balance = response
            // success runs even when the call failed, in which case balance has just been set to
            // null.
            success()
        }
        compositeDisposable.add(disposable)
    }

    fun payWithPayme(amount: Long, success: () -> Unit) {
        val disposable = repository.getPaymeUrl(amount) { response, _ ->
            paymeUrl = response?.url
            // paymeUrl is null here if the response was missing.
            success()
        }
        compositeDisposable.add(disposable)
    }

    fun payWithPaypal(amount: Long, success: (String?) -> Unit) {
        val disposable = repository.paymentPayPal(amount) { response, _ ->
            success(response?.url)
        }
        compositeDisposable.add(disposable)
    }

    fun getPayPalStatus(token: String, success: (Boolean?) -> Unit) {
        val disposable = repository.getPayPalStatus(token) { response, _ ->
            success(response?.status)
        }
        compositeDisposable.add(disposable)
    }
}
