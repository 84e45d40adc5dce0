/*
 * Fetches storefront data (authors, genres, search results and several book lists) from ApiService
 * and hands it to a caller's callback. Each load method runs its request on the RxJava io
 * scheduler and delivers on the Android main thread. A received response goes through onResponse,
 * while a stream error goes straight to the callback. Callers get either a body with "Success" or
 * null with a message, and can dispose the returned Disposable to stop delivery.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.AuthorsResponse
import com.miretra.client.data.model.BooksResponse
import com.miretra.client.data.model.GenresResponse
import com.miretra.client.data.model.SearchResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class FrontStoreRepository(private val apiService: ApiService) {

    /**
     * A response counts as success only when it is 2xx and has a body; a 2xx with an empty body,
     * or any error status, yields null with "Unknown error". crossinline lets the passed callback
     * be invoked from this inlined body.
     */
    private inline fun <T> onResponse(response: Response<T>, crossinline function: (T?, String) -> Unit) {
        val result = response.body()
        if (result != null && response.isSuccessful)
                function(result, "Success")
            else function(null, "Unknown error")
    }

    /**
     * subscribeOn moves the network call off the main thread; observeOn puts both the success and
     * the error callback on the main thread.
     */
    fun loadAuthors(completion: (AuthorsResponse?, String) -> Unit): Disposable =
        apiService.getAuthorsFront()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                // Transport or parsing failures land here; a throwable with no message falls back
                // to "Unknown error", the same text onResponse uses.
                completion(null,it.message ?: "Unknown error")
            })

    fun loadFreshBooks(completion: (BooksResponse?, String) -> Unit): Disposable =
        apiService.getFreshBooks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })

    fun loadGenres(completion: (GenresResponse?, String) -> Unit): Disposable =
        apiService.getGenresFront()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })

    fun loadPinnedBooks(completion: (BooksResponse?, String) -> Unit): Disposable =
        apiService.getPinnedBooks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })

    fun loadRandomBooks(completion: (BooksResponse?, String) -> Unit): Disposable =
        apiService.getRandomBooks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })

    fun loadTopMonthBooks(completion: (BooksResponse?, String) -> Unit): Disposable =
        apiService.getTopMonthBooks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })

    /**
     * key is passed to the API as given, with no trimming or empty check here.
     */
    fun search(key: String, completion: (SearchResponse?, String) -> Unit): Disposable =
        apiService.search(key)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            }, {
                completion(null,it.message ?: "Unknown error")
            })
}
