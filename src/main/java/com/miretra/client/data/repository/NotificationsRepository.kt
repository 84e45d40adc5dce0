/*
 * Loads one page of notifications and hands the caller, on the main thread, either the parsed
 * response with "Success" or null with an error text.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.NotificationsResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class NotificationsRepository(private val apiService: ApiService) {

    /**
     * Generic, so the same check fits any response type: the body is passed only when it is
     * non-null and the status is 2xx; otherwise the caller gets null and a fixed text with no
     * status code.
     */
    private fun <T> onResponse(response: Response<T>, function: (T?, String) -> Unit){
        val res = response.body()
        if (res != null && response.isSuccessful) {
            function(res, "Success")
        } else {
            function(null, "Unknown error")
        }
    }

    fun loadNotifications(page: Int, completion: (NotificationsResponse?, String) -> Unit): Disposable{
        return apiService.getNotifications(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, { e ->
                completion(null, e.message ?: "Unknown error")
            })
    }
}
