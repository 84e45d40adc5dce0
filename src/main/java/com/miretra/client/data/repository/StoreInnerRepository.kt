/*
 * Wraps four ApiService list requests in RxJava chains that run on the IO scheduler and report
 * back on the Android main thread through a caller-supplied callback. Each loader returns its
 * Disposable, so the caller owns cancelling it, and a disposed chain delivers nothing. Every
 * outcome reaches the callback as a body-or-null plus message pair.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.AuthorsResponse
import com.miretra.client.data.model.CollectionsResponse
import com.miretra.client.data.model.GenresResponse
import com.miretra.client.data.model.PublishersResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class StoreInnerRepository(private val apiService: ApiService) {

    /**
     * Passes the body with "Success" only for a 2xx status with a non-null body; an empty 2xx or
     * any non-2xx status yields null and "Unknown error", so server error details are dropped.
     */
    private fun <T> onResponse(response: Response<T>, function: (T?, String) -> Unit) {
        val respObj = response.body()
        if (respObj != null && response.isSuccessful) function(respObj, "Success")
        else function(null, "Unknown error")
    }

    fun loadAuthors(
        searchKey: String,
        page: Int,
        completion: (AuthorsResponse?, String) -> Unit
    ): Disposable = apiService.getAllAuthors(searchKey, page)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            onResponse(it, completion)
        }, {
            // Network or parsing failures arrive here, not as a Response; the throwable's message
            // is forwarded, with the generic text when it has none.
            completion(null, it.message ?: "Unknown error")
        })

    fun loadCollections(
        page: Int,
        completion: (CollectionsResponse?, String) -> Unit
    ): Disposable = apiService.getAllCollections(page)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            onResponse(it, completion)
        }, {
            completion(null, it.message ?: "Unknown error")
        })

    fun loadGenres(
        page: Int,
        completion: (GenresResponse?, String) -> Unit
    ): Disposable = apiService.getAllGenres(page)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            onResponse(it, completion)
        }, {
            completion(null, it.message ?: "Unknown error")
        })

    /**
     * Unlike the other loaders, takes no page or search key and fetches publishers in one call.
     */
    fun loadPublishers(
        completion: (PublishersResponse?, String) -> Unit
    ): Disposable = apiService.getAllPublishers()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            onResponse(it, completion)
        }, {
            completion(null, it.message ?: "Unknown error")
        })
}
