package com.miretra.client.data.model

/**
 * A result with its data, or an error message and optional data.
 */
class Resource<out T>(val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(data, null)

        fun <T> error(message: String, data: T?): Resource<T> = Resource(data, message)
    }
}
