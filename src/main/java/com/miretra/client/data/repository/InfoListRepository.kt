/*
 * Loads the About and Help info texts in the user's stored language and reports each to a callback
 * on the Android main thread, with the request itself run on the RxJava io scheduler.
 */
package com.miretra.client.data.repository

import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.model.InfoResult
import com.miretra.client.data.remote.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class InfoListRepository(
    private val  apiService: ApiService,
    private val preferenceData: PreferenceData
){

    /**
     * Fixed to InfoResult rather than generic; an error status or empty body is reported as
     * "Problem with servers", distinct from the transport-error text.
     */
    private inline fun onResponse(response: Response<InfoResult>, crossinline function: (InfoResult?, String) -> Unit) {
        val result = response.body()
        if (result == null || !response.isSuccessful)
            function(null, "Problem with servers")
        else
            function(result, "Success")
    }

    /**
     * preferenceData.language is read when this method is called, so a later language change only
     * affects the next request.
     */
    fun getAbout(completion: (InfoResult?, String) -> Unit): Disposable =
        apiService.getAbout(preferenceData.language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            },{
                completion(null,it.message ?: "Unknown error :(")
            })

    fun getHelp(completion: (InfoResult?, String) -> Unit): Disposable =
        apiService.getHelp(preferenceData.language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResponse(it, completion)
            },{
                completion(null,it.message ?: "Unknown error :(")
            })
}
