/*
 * Fetches one author's info by id through ApiService on the IO scheduler. The completion then runs
 * on the Android main thread with the data and a status message.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.model.AuthorInfoResponse
import com.miretra.client.data.remote.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AuthorInfoRepository(private val apiService: ApiService) {
    fun getAuthorInfo(id: Int, completion: (AuthorInfoResponse?, String?) -> Unit): Disposable {
        return apiService.getAuthor(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            val body = response.body()
                            // Data is non-null only when a body exists and the status is
                            // successful, with message "Success". A missing body and a failed
                            // status both give null with the same fixed text, so the two cases
                            // cannot be told apart. A thrown error gives null with the throwable's
                            // message.
                            val message: String
                            val data: AuthorInfoResponse?
                            if (body != null) {
                                if (response.isSuccessful) {
                                    message = "Success"
                                    data = body
                                } else {
                                    data = null
                                    message = "Cannot get author info"
                                }
                            } else {
                                data = null
                                message = "Cannot get author info"
                            }
                            completion(data, message)
                        },
                        { e -> completion(null, e.message ?: "Unknown error") }
                )
    }
}
