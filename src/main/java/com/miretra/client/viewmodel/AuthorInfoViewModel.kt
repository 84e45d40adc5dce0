/*
 * Loads an Author for the stored id. The screen sets id, name and thumbnail first, then calls
 * getAuthorInfo.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Author
import com.miretra.client.data.repository.AuthorInfoRepository

import io.reactivex.disposables.Disposable

class AuthorInfoViewModel(private val repository: AuthorInfoRepository) : ViewModel() {

    private var disposable: Disposable? = null

    var author: Author? = null

    var id: Int = -1

    var name: String = ""

    var thumbnail: String? = null

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun getAuthorInfo(success: () -> Unit) {
        // id stays -1 unless the caller sets it first. success runs only when the response carries
        // data, so a failed load calls nothing.
        disposable = repository.getAuthorInfo(id) { response, _ ->
            response?.data?.let {
                author = it
                success()
            }
        }
    }

}
