/*
 * Loads notifications page by page and appends each page to the shared notifications list. It also
 * records whether a later page exists. The callback runs only after a non-null response, and
 * onCleared disposes the latest request.
 */
package com.miretra.client.viewmodel

import androidx.lifecycle.ViewModel

import com.miretra.client.data.model.Notification
import com.miretra.client.data.repository.NotificationsRepository

import io.reactivex.disposables.Disposable

class NotificationsViewModel(private val repository: NotificationsRepository) : ViewModel() {
    private var disposable: Disposable? = null

    val notifications = mutableListOf<Notification>()
    var hasNextPage = false

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun getNotifications(page: Int, success: () -> Unit) {
        disposable = repository.loadNotifications(page) { response, _ ->
            if (response != null) {
                notifications.addAll(response.data)
                // Example: page 2 with last_page 3 gives true, and page 3 gives false.
                hasNextPage = response.meta.last_page > page
                success()
            }
        }
    }
}
