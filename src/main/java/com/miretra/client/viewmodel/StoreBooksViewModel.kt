/*
 * Loads book lists from the repository into one shared list that a screen displays. Each get
 * method starts a repository load and keeps the returned Disposable in a CompositeDisposable. On a
 * non-null response it appends that response's data to books and then calls success. The paged
 * loaders, which take a page number, also update hasNextPage. onCleared disposes every tracked
 * load when the ViewModel goes away.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Book
import com.miretra.client.data.repository.StoreBooksRepository

import io.reactivex.disposables.CompositeDisposable

class StoreBooksViewModel(private val repository: StoreBooksRepository) : ViewModel() {

    /**
     * Nothing here ever clears this list, so every load from any method appends to it; a caller
     * that switches source or restarts paging must clear it first, or items from earlier calls
     * remain.
     */
    val books: MutableList<Book> = mutableListOf()
    /**
     * Only the paged loaders set this, from the latest response's meta; the unpaged loaders leave
     * whatever value an earlier call set.
     */
    var hasNextPage = false
    private val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        // Disposes every load added by the get methods, so their subscriptions end with the
        // ViewModel and do not outlive it.
        compositeDisposable.clear()
    }

    fun getTopFreeBooks(success: () -> Unit) {
        // The second callback argument is ignored, so when response is null nothing is appended
        // and success is never called; the caller gets no signal in that case.
        val localDisposable = repository.loadTopFreeBooks { response, _ ->
            response?.let {
                books.addAll(it.data)
                success()
            }
        }
        // Tracked so that onCleared can dispose it.
        compositeDisposable.add(localDisposable)

    }

    fun getTopPaidBooks(success: () -> Unit) {
        val localDisposable = repository.loadTopPaidBooks { response, _ ->
            response?.let {
                books.addAll(it.data)
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getNewBooks(page: Int, success: () -> Unit) {
        val localDisposable = repository.loadNewBooks(page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                // True only while the server reports pages beyond this one: with last_page 5, page
                // 3 gives true, while page 5 or any later page gives false.
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getTopRatedBooks(success: () -> Unit) {
        val localDisposable = repository.loadTopRatedBooks { response, _ ->
            response?.let {
                books.addAll(it.data)
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getRecommendedBooks(success: () -> Unit) {
        val localDisposable = repository.loadRecommendedBooks { response, _ ->
            response?.let {
                books.addAll(it.data)
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getAuthorBooks(authorId: Int, page: Int, success: () -> Unit) {
        val localDisposable = repository.loadAuthorBooks(authorId, page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                // Uses the same rule as getNewBooks: authorId only selects what the repository
                // loads, and page is compared with last_page to set hasNextPage.
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getPublisherBooks(publisherId: Int, page: Int, success: () -> Unit) {
        val localDisposable = repository.loadPublisherBooks(publisherId, page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getGenreBooks(genreId: Int, page: Int, success: () -> Unit) {
        val localDisposable = repository.loadGenreBooks(genreId, page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getCollectionBooks(collectionId: Int, page: Int, success: () -> Unit) {
        val localDisposable = repository.loadCollectionBooks(collectionId, page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getWishlistBooks(page: Int, success: () -> Unit) {
        // The wishlist is appended like any other source, so its items land in the same books list
        // as results from the other loaders.
        val localDisposable = repository.loadWishlistBooks(page) { response, _ ->
            response?.let {
                books.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

}
