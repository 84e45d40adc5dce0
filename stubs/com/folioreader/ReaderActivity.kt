// Stand-in for the FolioReader reading screen (not served here): shows the book and a page (a tap turns it); result 305 when the file is missing.
package com.folioreader

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.ObjectMapperSingleton
import java.io.File

class ReaderActivity : Activity() {
    private var locator: ReadLocator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(intent.getStringExtra(EXTRA_PATH)!!)
        if (!file.exists()) {
            setResult(RESULT_BOOK_MISSING)
            finish()
            return
        }
        val saved = intent.getStringExtra(EXTRA_LOCATOR)?.let {
            ObjectMapperSingleton.getObjectMapper().readValue(it, ReadLocator::class.java)
        }
        val current = ReadLocator(file.nameWithoutExtension, saved?.page ?: 1)
        locator = current
        setContentView(TextView(this).apply {
            text = "${file.name}\n${current.page}"
            setOnClickListener {
                current.page++
                text = "${file.name}\n${current.page}"
            }
        })
    }

    /** Closing the reader reports where it stopped. */
    override fun finish() {
        locator?.let {
            it.created = System.currentTimeMillis()
            FolioReader.get().readLocatorListener?.saveReadLocator(it)
        }
        super.finish()
    }

    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_LOCATOR = "read_locator"
        const val RESULT_BOOK_MISSING = 305
    }
}
