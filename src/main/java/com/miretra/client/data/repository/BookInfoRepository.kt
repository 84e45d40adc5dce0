/*
 * Serves one book at a time: remote details, wishlist changes, purchases and ratings, plus local
 * library rows through LibraryDao. Each remote method requests on the IO scheduler, delivers on
 * the Android main thread and returns a Disposable the caller owns. Failures reach completions as
 * null values or Resource.error. Local writes run on AsyncTask threads, and lookups return
 * LiveData.
 */
package com.miretra.client.data.repository

import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.database.dao.LibraryDao
import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.Book
import com.miretra.client.data.model.Resource
import com.miretra.client.data.remote.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BookInfoRepository(
    private val apiService: ApiService,
    private val preferenceData: PreferenceData,
    private val database: AppDatabase
) {
    /**
     * Obtained once when the repository is built and shared by insert, update and isAvailableBook.
     */
    private val libraryDao: LibraryDao = database.libraryDao()

    /**
     * Read from preferences on every access, so getBookInfo picks its endpoint from the value
     * current at call time.
     */
    private val isActiveUser: Boolean
        get() = preferenceData.isActiveUser

    /**
     * The Boolean is the new wishlist state: false after a removal, true after an addition, null
     * on error. The success branches ignore what the server returns.
     */
    fun changeWishlist(bookId: Int, remove: Boolean, completion: (Boolean?, String?) -> Unit): Disposable {
        return if (remove) {
            apiService.deleteWishlist(bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { completion(false, "Removed from wishlist") },
                    { e -> completion(null, e.message ?: "Unknown error") }
                )
        } else {
            apiService.addToWishlist(bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { completion(true, "Added to wishlist") },
                    { e -> completion(null, e.message ?: "Unknown error") }
                )
        }
    }

    /**
     * Active users call getBook and others call getGuestBook; both results go through the same
     * handling.
     */
    fun getBookInfo(bookId: Int, completion: (Resource<Book>) -> Unit): Disposable {
        return (if (isActiveUser) apiService.getBook(bookId)
        else apiService.getGuestBook(bookId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            val data = response.body()
                            // Resource.success wraps the body's inner data field. A missing body
                            // and a non-success status both produce the same generic error.
                            val resource = if (data != null) {
                                if (response.isSuccessful) {
                                    Resource.success(data.data)
                                } else {
                                    Resource.error("Unknown error", null)
                                }
                            } else {
                                Resource.error("Unknown error", null)
                            }
                            completion(resource)
                        },
                        { e -> completion(
                            Resource.error(e.message ?: "Unknown error", null)
                        ) }
                )
    }

    /**
     * Fire-and-forget: nothing reports back whether the write succeeded.
     */
    fun insert(book: LibraryEntity) {
        InsertAsyncTask(libraryDao).execute(book)
    }

    /**
     * The lookup is keyed by the stored login as well as bookId, so each user sees only their own
     * row.
     */
    fun isAvailableBook(bookId: Int): LiveData<LibraryEntity> {
        return libraryDao.isAvailableBook(preferenceData.login, bookId)
    }

    fun purchaseBook(bookId: Int, completion: (Boolean?, String) -> Unit): Disposable {
        return apiService.purchaseBook(bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            var message = "Not purchased"
                            // Success is true with "Purchased" only for a successful response that
                            // has a body. Otherwise it is null with "Not purchased", or with the
                            // throwable's message if the call itself failed.
                            val success: Boolean?
                            if (response.body() != null) {
                                if (response.isSuccessful) {
                                    success = true
                                    message = "Purchased"
                                } else {
                                    success = null
                                }
                            } else {
                                success = null
                            }
                            completion(success, message)
                        },
                        { e -> completion(null, e.message ?: "Unknown error") }
                )
    }

    /**
     * On success the completion echoes the submitted rating rather than a server value; for
     * example, rating 4 yields 4. Every failure yields null and the error is dropped.
     */
    fun submitRate(bookId: Int, rating: Int, completion: (Int?) -> Unit): Disposable {
        return apiService.rateBook(bookId, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            val data = if (response.body() != null) {
                                if (response.isSuccessful) {
                                    rating
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                            completion(data)
                        },
                        { completion(null) }
                )
    }

    fun update(book: LibraryEntity) {
        UpdateBookAsyncTask(libraryDao).execute(book)
    }

    /**
     * Only params[0] is written, so execute must receive one entity; any extras are ignored.
     */
    private class InsertAsyncTask(private val mAsyncTaskDao: LibraryDao) :
        AsyncTask<LibraryEntity, Void, Void>() {
        override fun doInBackground(vararg params: LibraryEntity): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }

    }

    /**
     * Same one-entity contract as InsertAsyncTask, but calls update.
     */
    private class UpdateBookAsyncTask(private val dao: LibraryDao) :
            AsyncTask<LibraryEntity, Void, Void?>() {

        override fun doInBackground(vararg params: LibraryEntity): Void? {
            dao.update(params[0])
            return null
        }

    }
}
