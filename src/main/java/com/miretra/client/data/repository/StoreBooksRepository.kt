/*
 * Loads paged or fixed book lists for the store, calling either a guest endpoint or a user
 * endpoint depending on the active-user flag in PreferenceData. Each loader builds the Retrofit
 * observable, runs it on the io scheduler and delivers the result on the Android main thread. The
 * shared onResponse then turns the result into a body-or-null plus a status string. Network
 * failures skip onResponse and go straight to the completion with the throwable's message. The
 * returned Disposable lets the caller cancel the request before the callback fires.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.BooksResponse
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class StoreBooksRepository(
    private val apiService: ApiService,
    private val preferenceData: PreferenceData
) {

    /**
     * This is read on every loader call, so a login or logout between requests switches the next
     * call to the other endpoint.
     */
    private fun isActiveUser() = preferenceData.isActiveUser

    /**
     * The method is generic, so any response type fits. A body with a non-2xx status and a missing
     * body both yield null with "Unknown error". Only a present body with a successful status
     * yields the body and "Success".
     */
    private fun <T> onResponse(response: Response<T>, completion: (T?, String) -> Unit) {
        response.body()?.let {
            if (response.isSuccessful)
                completion(it, "Success")
            else
                completion(null, "Unknown error")
        } ?: completion(null, "Unknown error")
    }

    fun loadAuthorBooks(id: Int, page: Int, completion: (BooksResponse?, String) -> Unit): Disposable {
        // The same id and page go to either endpoint; only the guest or user choice differs.
        val observable = if (isActiveUser()) {
            apiService.getAuthorBooks(id, page)
        } else {
            apiService.getGuestAuthorBooks(id, page)
        }
        // subscribeOn puts the request on the io pool and observeOn moves both callbacks to the
        // main thread, so completion may touch views.
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                // A throwable with no message falls back to the same text used for HTTP failures,
                // so the string alone cannot tell the two cases apart.
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Follows the same pattern as loadAuthorBooks, using the collection endpoints.
     */
    fun loadCollectionBooks(id: Int, page: Int, completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getCollectionBooks(id, page)
        } else {
            apiService.getGuestCollectionBooks(id, page)
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Genre variant of the same guest or user paged load.
     */
    fun loadGenreBooks(id: Int, page: Int, completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getGenreBooks(id, page)
        } else {
            apiService.getGuestGenreBooks(id, page)
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Unlike the other paged loaders, no id is sent: only the page number.
     */
    fun loadNewBooks(page: Int, completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getNewBooks(page)
        } else {
            apiService.getGuestNewBooks(page)
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Publisher variant, where id selects the publisher and page selects which page to load.
     */
    fun loadPublisherBooks(id: Int, page: Int, completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getPublisherBooks(id, page)
        } else {
            apiService.getGuestPublisherBooks(id, page)
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * Recommendations and the top lists take no id or page, so each call fetches one fixed
     * response with no paging from this side.
     */
    fun loadRecommendedBooks(completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getRecommendedBooks()
        } else {
            apiService.getGuestRecommendedBooks()
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    fun loadTopFreeBooks(completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getTopFreeBooks()
        } else {
            apiService.getGuestTopFreeBooks()
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    fun loadTopPaidBooks(completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getTopPaidBooks()
        } else {
            apiService.getGuestTopPaidBooks()
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    fun loadTopRatedBooks(completion: (BooksResponse?, String) -> Unit): Disposable {
        val observable = if (isActiveUser()) {
            apiService.getTopRatedBooks()
        } else {
            apiService.getGuestTopRatedBooks()
        }
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
    }

    /**
     * There is no guest branch here: the user endpoint is called even when isActiveUser is false.
     */
    fun loadWishlistBooks(page: Int, completion: (BooksResponse?, String) -> Unit): Disposable =
        apiService.getWishlistBooks(page).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onResponse(response, completion)
            }, {
                completion(null, it.message ?: "Unknown error")
            })
}
