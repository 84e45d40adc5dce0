// Stand-in for the FolioReader EPUB reader (not served here): opens ReaderActivity, which reports the position when it closes.
package com.folioreader

import android.app.Activity
import android.content.Intent
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.OnHighlightListener
import com.folioreader.util.ReadLocatorListener

class FolioReader private constructor() {
    internal var readLocatorListener: ReadLocatorListener? = null
    private var readLocator: ReadLocator? = null

    fun setReadLocatorListener(listener: ReadLocatorListener) = apply { readLocatorListener = listener }

    /** The reader stand-in never makes highlights, so this listener is never called. */
    fun setOnHighlightListener(listener: OnHighlightListener) = this

    /** The position to start the next openBook from. */
    fun setReadLocator(locator: ReadLocator) = apply { readLocator = locator }

    fun openBook(activity: Activity, path: String, requestCode: Int) {
        val intent = Intent(activity, ReaderActivity::class.java)
            .putExtra(ReaderActivity.EXTRA_PATH, path)
            .putExtra(ReaderActivity.EXTRA_LOCATOR, readLocator?.toJson())
        readLocator = null
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        private var instance: FolioReader? = null

        fun get() = instance ?: FolioReader().also { instance = it }

        fun clear() {
            instance = null
        }
    }
}
