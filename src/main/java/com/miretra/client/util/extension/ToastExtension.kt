/*
 * Holds top-level helpers for logging, snackbars and toasts. The loge overloads write through
 * Timber under the tag "RRR" by default, and two of them also add a line to the Crashlytics log,
 * while loga writes straight to Android Log. The toast helpers share one private field so that
 * each new toast replaces the one before it.
 */
package com.miretra.client.util.extension

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import timber.log.Timber

// Logging
fun loge(msg: String, tag: String = "RRR") {
    Timber.tag(tag).e(msg)
}

/**
 * Timber gets the throwable, but Crashlytics receives only msg.
 */
fun loge(msg: String, tag: String = "RRR", throwable: Throwable) {
    Timber.tag(tag).e(msg, throwable)
    FirebaseCrashlytics.getInstance().log(msg)
}

fun loge(value: Any, tag: String = "RRR") {
    // Primitive values are logged with toString, and anything else is serialized with Gson, so a
    // data object logs as JSON such as {"id":1}. Crashlytics still gets toString.
    when (value) {
        is Int -> Timber.tag(tag).e(value.toString())
        is Char -> Timber.tag(tag).e(value.toString())
        is Long -> Timber.tag(tag).e(value.toString())
        is Float -> Timber.tag(tag).e(value.toString())
        is Double -> Timber.tag(tag).e(value.toString())
        is Boolean -> Timber.tag(tag).e(value.toString())
        else -> Timber.tag(tag).e(Gson().toJson(value))
    }
    FirebaseCrashlytics.getInstance().log(value.toString())
}

fun loga(msg: String, tag: String = "RRR") {
    // Calls Log directly, so it prints even when no Timber tree is planted.
    Log.e(tag, msg)
}

// Snackbar
fun snackbar(view: View, msg: Int) {
    Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show()
}

fun snackbar(view: View, msg: String) {
    Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show()
}

// Toast
private var toast: Toast? = null

fun toast(context: Context, msg: Int) {
    // Cancelling the toast stored by the previous call before saving the new one means rapid calls
    // replace each other on screen instead of queueing.
    toast?.cancel()
    toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply { show() }
}

fun toast(context: Context, msg: String) {
    toast?.cancel()
    toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply { show() }
}

fun toastLong(context: Context, msg: Int) {
    toast?.cancel()
    toast = Toast.makeText(context, msg, Toast.LENGTH_LONG).apply { show() }
}

fun toastLong(context: Context, msg: String) {
    toast?.cancel()
    toast = Toast.makeText(context, msg, Toast.LENGTH_LONG).apply { show() }
}
