package com.miretra.client.util

import android.content.Context

object Utils {

    /**
     * Folder the books are saved in: the app's private files directory.
     */
    fun getRootDirPath(context: Context): String = context.filesDir.absolutePath
}
