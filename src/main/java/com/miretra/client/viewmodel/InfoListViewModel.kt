/*
 * Loads either the about entries or the help entries into the shared infoList field and then calls
 * completion. Both loads use one disposable, so starting one cancels any earlier load still
 * running.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Info
import com.miretra.client.data.repository.InfoListRepository

import io.reactivex.disposables.Disposable

class InfoListViewModel(private val repository: InfoListRepository): ViewModel() {

    private lateinit var disposable: Disposable
    var infoList: List<Info>? = null

    override fun onCleared() {
        super.onCleared()
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    fun loadAbout(completion: () -> Unit) {
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
        disposable = repository.getAbout { result, _ ->
            infoList = result?.data
            completion()
        }
    }

    fun loadHelp(completion: () -> Unit) {
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
        disposable = repository.getHelp { result, _ ->
            infoList = result?.data
            completion()
        }
    }

}
