/*
 * Keeps one book's screen state and sends its actions through the repository. Every network
 * request is added to one CompositeDisposable, which is cleared when the ViewModel ends. Callbacks
 * update the cached flags (inWishlist, isPurchased, userRate) before notifying the caller. id must
 * be set before any call.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.model.Book
import com.miretra.client.data.repository.BookInfoRepository

import io.reactivex.disposables.CompositeDisposable

class BookInfoViewModel(private val repository: BookInfoRepository) : ViewModel() {

    private val compositeDisposable = CompositeDisposable()

    var book: Book? = null

    var id: Int = -1

    var inWishlist: Boolean = false

    var isPurchased: Boolean = false

    var title: String = ""

    var thumbnail: String? = null

    var userRate: Int = 0

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    fun changeWishlist(success: () -> Unit) {
        // Sends the current inWishlist. The returned state replaces it, and success runs only when
        // that state is non-null.
        val disposable = repository.changeWishlist(id, inWishlist) { state, _ ->
            state?.let {
                inWishlist = it
                success()
            }
        }
        compositeDisposable.add(disposable)
    }

    fun getBookInfo(success: () -> Unit) {
        val disposable = repository.getBookInfo(id) { resource ->
            resource.data?.let {
                book = it
                // Missing flags on the fetched book count as false.
                isPurchased = book?.purchased ?: false
                inWishlist = book?.inwishlist ?: false
                success()
            }
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Returns repository LiveData for this id, not a cached field.
     */
    fun isAvailableBook(): LiveData<LibraryEntity> = repository.isAvailableBook(id)

    fun purchaseBook(success: (Boolean) -> Unit) {
        val disposable = repository.purchaseBook(id) { purchased, _ ->
            purchased?.let {
                isPurchased = it
                success(it)
            }
        }
        compositeDisposable.add(disposable)
    }

    fun submitRate(rate: Int, completion: (Boolean) -> Unit) {
        // completion(true) only when a rate comes back. For example, a null result keeps the
        // previous userRate of 4 and reports false.
        val disposable = repository.submitRate(id, rate) {
            if (it != null) {
                userRate = it
            }
            completion(it != null)
        }
        compositeDisposable.add(disposable)
    }

    fun updateBook(book: LibraryEntity) {
        repository.update(book)
    }

    fun insertBook(book: LibraryEntity) {
        repository.insert(book)
    }

}
