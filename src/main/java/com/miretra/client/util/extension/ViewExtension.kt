/*
 * Small view helpers: visibility toggling between VISIBLE and GONE, and closing the soft keyboard
 * for a window token.
 */
package com.miretra.client.util.extension

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Falls back to a new View when nothing has focus.
 */
fun Activity.hideKeyboard() {
    (currentFocus ?: View(this)).hideKeyboard()
}
