// Small working replacement of PRDownloader (not served here): HTTP downloads to dir/fileName on a background thread, callbacks on the main thread.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PRDownloader {
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val nextId = AtomicInteger(1)
    private val running = ConcurrentHashMap<Int, DownloadRequest>()

    fun initialize(context: Context?, config: PRDownloaderConfig) {}

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    /** Stops a running download; its cancel listener is called instead of the OnDownloadListener. */
    fun cancel(downloadId: Int) {
        running[downloadId]?.cancelled = true
    }

    internal fun add(request: DownloadRequest) = nextId.getAndIncrement().also { running[it] = request }

    internal fun remove(downloadId: Int) = running.remove(downloadId)
}

/** No download database is kept, so the setting has no effect. */
class PRDownloaderConfig private constructor() {
    class Builder {
        fun setDatabaseEnabled(enabled: Boolean) = this
        fun build() = PRDownloaderConfig()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class Error(val exception: Exception)

class Progress(val currentBytes: Long, val totalBytes: Long)
