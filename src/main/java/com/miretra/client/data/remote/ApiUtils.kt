package com.miretra.client.data.remote

object ApiUtils {
    /**
     * The system property miretra.api.url when set (a local backend), else the production server.
     */
    val BASE_URL: String
        get() = System.getProperty("miretra.api.url") ?: "https://bookstore.example/api/"
}
