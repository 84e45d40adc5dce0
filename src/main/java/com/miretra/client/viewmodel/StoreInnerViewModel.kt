/*
 * Holds store browsing lists of genres, authors, collections and publishers, loaded through the
 * repository. Each get method starts a load, tracks its Disposable for onCleared, and on a
 * non-null response fills its own list and then calls success. Authors, collections and genres are
 * appended page by page and share one hasNextPage flag, so the flag reflects whichever paged load
 * finished last.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Author
import com.miretra.client.data.model.Collection
import com.miretra.client.data.model.Genre
import com.miretra.client.data.model.Publisher
import com.miretra.client.data.repository.StoreInnerRepository

import io.reactivex.disposables.CompositeDisposable

class StoreInnerViewModel(private val repository: StoreInnerRepository) : ViewModel() {

    val genres: MutableList<Genre> = mutableListOf()
    val authors: MutableList<Author> = mutableListOf()
    /**
     * getPublishers replaces this list as a whole instead of appending to it, because that load
     * takes no page.
     */
    var publishers: List<Publisher> = listOf()
    var collections: MutableList<Collection> = mutableListOf()
    var hasNextPage = false
    private val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    fun getAuthors(searchKey: String, page: Int, success: () -> Unit) {
        // searchKey only goes to the repository; results for a new key are appended to earlier
        // ones unless the caller clears authors first.
        val localDisposable = repository.loadAuthors(searchKey, page) { response, _ ->
            response?.let {
                authors.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)

    }

    fun getCollections(page: Int, success: () -> Unit) {
        val localDisposable = repository.loadCollections(page) { response, _ ->
            response?.let {
                collections.addAll(it.data)
                // meta may be null here; in that case hasNextPage keeps its previous value instead
                // of being reset.
                it.meta?.let { meta ->
                    hasNextPage = meta.last_page > page
                }
                success()
            }
        }
        compositeDisposable.add(localDisposable)

    }

    fun getGenres(page: Int, success: () -> Unit) {
        val localDisposable = repository.loadGenres(page) { response, _ ->
            response?.let {
                genres.addAll(it.data)
                hasNextPage = it.meta.last_page > page
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }

    fun getPublishers(success: () -> Unit) {
        val localDisposable = repository.loadPublishers { response, _ ->
            response?.let {
                // Each call discards the previous publishers and keeps only this response's data.
                publishers = it.data
                success()
            }
        }
        compositeDisposable.add(localDisposable)
    }



}
