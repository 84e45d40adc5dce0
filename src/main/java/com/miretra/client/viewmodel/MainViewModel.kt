/*
 * Lets the main screen fetch the last-read book from the library repository and save changes to a
 * book, both passed straight through.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.local.database.entity.LibraryEntity
import com.miretra.client.data.repository.LibraryRepository

class MainViewModel(private val repository: LibraryRepository): ViewModel() {

    fun getLastReadBook() = repository.loadLastReadBook()

    fun updateBook(book: LibraryEntity) {
        repository.update(book)
    }

}
