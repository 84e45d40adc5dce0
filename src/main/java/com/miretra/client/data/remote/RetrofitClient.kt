/*
 * Builds the Retrofit instance over an OkHttp client whose interceptor checks the stored sign-in
 * state on each request, so signing in or out takes effect for the next call without rebuilding
 * anything.
 */
package com.miretra.client.data.remote

import android.content.Context
import com.miretra.client.data.local.preference.PreferenceData
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sends "Authorization: Bearer <token>" with every request while a user is signed in.
 */
class RetrofitClient(context: Context, baseUrl: String, preferenceData: PreferenceData) {

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            // header() replaces any Authorization already set on the request rather than adding a
            // second one.
            chain.proceed(
                if (preferenceData.isActiveUser)
                    request.newBuilder().header("Authorization", "Bearer ${preferenceData.token}").build()
                else request
            )
        }
        .build()

    val client: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
