// Stand-in for the Play services Task (not served here): an already finished result or failure; listeners run at once.
package com.google.android.gms.tasks

@Suppress("UNCHECKED_CAST")
class Task<T>(private val result: T?, private val exception: Exception? = null) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (exception == null) listener(result as T) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { exception?.let(listener) }

    fun <X : Throwable> getResult(type: Class<X>): T? {
        exception?.let { throw if (type.isInstance(it)) type.cast(it) else RuntimeException(it) }
        return result
    }
}
