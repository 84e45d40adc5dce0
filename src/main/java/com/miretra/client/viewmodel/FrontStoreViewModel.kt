/*
 * Loads the storefront sections (pinned, fresh, top-of-month and random books, authors, genres)
 * and search results from the repository into public fields that a screen reads once the matching
 * callback fires. Each load call adds its Disposable to one CompositeDisposable, so several loads
 * can run at once and are all disposed together when the ViewModel is cleared. Fields start as
 * empty lists and are replaced whole, so a caller should read one only after its success callback.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Author
import com.miretra.client.data.model.Book
import com.miretra.client.data.model.Genre
import com.miretra.client.data.model.SearchResponse
import com.miretra.client.data.repository.FrontStoreRepository

import io.reactivex.disposables.CompositeDisposable

class FrontStoreViewModel(private val repository: FrontStoreRepository) : ViewModel() {

    private val compositeDisposable = CompositeDisposable()

    var pinnedBooks: List<Book> = emptyList()
    var freshBooks: List<Book> = emptyList()
    var topMonthBooks: List<Book> = emptyList()
    var randomBooks: List<Book> = emptyList()
    var authors: List<Author> = emptyList()
    var genres: List<Genre> = emptyList()

    override fun onCleared() {
        super.onCleared()
        // clear disposes every request the load and search methods added.
        compositeDisposable.clear()
    }

    fun getAuthors(success: () -> Unit) {
        // The error argument is ignored: on a null response the field keeps its old value and
        // success is not called, so the caller gets no signal that the load failed.
        val localDisposable = repository.loadAuthors { response, _ ->
            response?.let {
                authors = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getFreshBooks(success: () -> Unit) {
        val localDisposable = repository.loadFreshBooks { response, _ ->
            response?.let {
                freshBooks = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getGenres(success: () -> Unit) {
        val localDisposable = repository.loadGenres { response, _ ->
            response?.let {
                genres = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getPinnedBooks(success: () -> Unit) {
        val localDisposable = repository.loadPinnedBooks { response, _ ->
            response?.let {
                pinnedBooks = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getRandomBooks(success: () -> Unit) {
        val localDisposable = repository.loadRandomBooks { response, _ ->
            response?.let {
                randomBooks = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getTopMonthBooks(success: () -> Unit) {
        val localDisposable = repository.loadTopMonthBooks { response, _ ->
            response?.let {
                topMonthBooks = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    /**
     * Holds the last non-null search result, so a failed search leaves the previous result in
     * place.
     */
    var searchedResults: SearchResponse? = null
    fun search(key: String, success: () -> Unit) {
        val localDisposable = repository.search(key) { result, _ ->
            result?.let {
                searchedResults = it
            }
            // Unlike the section loads, success runs even when result is null, so the caller may
            // read a stale or null searchedResults.
            success()
        }
        compositeDisposable.add(localDisposable)
    }

}
