/*
 * Gives the library screen access to stored books. Insert, update, hide, delete and the queries
 * pass straight to the repository, while loadBooks requests a page through the repository with a
 * callback, records the error it reports in errorMessage and then calls completion; onCleared
 * disposes that request.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.repository.LibraryRepository

import io.reactivex.disposables.Disposable

class LibraryViewModel(private val repository: LibraryRepository): ViewModel() {

    private lateinit var disposable: Disposable
    var errorMessage: String? = null

    override fun onCleared() {
        super.onCleared()
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    fun deleteBook(book: LibraryEntity) {
        repository.delete(book)
    }

    fun getAllBooks() = repository.loadAllBooks()

    fun hideBook(book: LibraryEntity) {
        repository.hide(book)
    }

    fun insertBook(book: LibraryEntity) {
        repository.insert(book)
    }

    fun isAvailableBook(bookId: Int) = repository.isAvailableBook(bookId)

    fun loadBooks(page: Int, completion: () -> Unit) {
        // Each call replaces the held disposable, so onCleared disposes only the latest page
        // request.
        disposable = repository.loadBooks(page) { error ->
            errorMessage = error
            completion()
        }
    }

    fun updateBook(book: LibraryEntity) {
        repository.update(book)
    }

}
