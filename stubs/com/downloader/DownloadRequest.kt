// Small working replacement of PRDownloader's request (not served here): the download itself.
package com.downloader

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadRequestBuilder internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    private val headers = HashMap<String, String>()

    fun setHeader(name: String, value: String) = apply { headers[name] = value }

    fun build() = DownloadRequest(url, File(dirPath, fileName), headers)
}

class DownloadRequest internal constructor(
    private val url: String,
    private val file: File,
    private val headers: Map<String, String>
) {
    @Volatile
    internal var cancelled = false
    private var onCancel: (() -> Unit)? = null
    private var onProgress: ((Progress) -> Unit)? = null

    fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

    fun setOnProgressListener(listener: (Progress) -> Unit) = apply { onProgress = listener }

    /** Returns the id that PRDownloader.cancel takes. */
    fun start(listener: OnDownloadListener): Int {
        val id = PRDownloader.add(this)
        // Each download gets a new thread of its own, with no shared pool or limit on how many run
        // at once, unlike PRDownloader's executor.
        thread {
            val error = try {
                fetch()
                null
            } catch (e: Exception) {
                e
            }
            PRDownloader.remove(id)
            val wasCancelled = cancelled
            if (wasCancelled || error != null) file.delete()
            post {
                when {
                    wasCancelled -> onCancel?.invoke()
                    error != null -> listener.onError(Error(error))
                    else -> listener.onDownloadComplete()
                }
            }
        }
        return id
    }

    private fun fetch() {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            // Bytes go straight into the final file, not into a temporary file that is renamed on
            // completion as in PRDownloader.
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (!cancelled) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val progress = Progress(done, total)
                        post { onProgress?.invoke(progress) }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun post(block: () -> Unit) {
        PRDownloader.mainHandler.post(block)
    }
}
