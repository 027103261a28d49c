/*
 * Streams the update from the API base plus the update's path into a sibling temp file, setting
 * the view model's 0–1 progress after each chunk, then returns moveReplacing's result; execute()
 * blocks the calling thread.
 */
package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.AppUpdate
import com.brateto.filmpourtous.data.moveReplacing
import java.io.File
import java.io.IOException
import okhttp3.Request

/** Downloads the app update, reporting progress; throws on a failed response. */
internal class AppUpdateDownloader(
    private val viewModel: AppViewModel,
    private val file: File,
    private val update: AppUpdate,
) {
    fun download(): Boolean {
        val tmp = File(file.path + ".part")
        val request = Request.Builder().url(viewModel.api.base + update.url).build()
        viewModel.api.http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body
            // contentLength() is -1 when the length is unknown; the floor of 1 avoids dividing by
            // zero or a negative number, e.g. a 10 MB total with 5 MB read gives 0.5.
            val total = body.contentLength().coerceAtLeast(1L)
            body.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Clamped so an unknown or understated length shows at most 1.
                        viewModel.updateProgress = (done.toFloat() / total).coerceAtMost(1f)
                    }
                }
            }
        }
        // The download lands in a .part file and only takes the final name once complete.
        return moveReplacing(tmp, file)
    }
}
