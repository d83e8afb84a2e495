/*
 * Downloads a URL synchronously on the calling thread into a file, optionally resuming from a byte
 * offset, and reports progress and the final result to a PakDownloader.ProgressSink. The two
 * shorter public overloads delegate to the full one, which loops over doDownload. doDownload
 * returns an Outcome instead of reporting success or failure itself, so the loop can decide
 * whether to retry. On a 401 or 403, the caller's refreshAuthHeaders may supply new headers once
 * before the failure is reported. Bytes are written through a RandomAccessFile positioned at the
 * resume offset and synced to disk once at the end.
 */
package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.HttpStatusException
import com.meta.spatial.runtime.PakDownloader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request

/** OkHttp-backed [PakDownloader] with HTTP range resume and 401/403 auth-refresh. */
class OkHttpPakDownloader(
    private val client: OkHttpClient = OkHttpClient(),
) : PakDownloader {

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
  ) {
    download(uri, outFile, resumeFromByte, sink, emptyMap(), null)
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
  ) {
    download(uri, outFile, resumeFromByte, sink, headers, null)
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((Int) -> Map<String, String>?)?,
  ) {
    var currentHeaders = headers
    // A budget of one allows a single retry with refreshed headers, so a second 401 or 403 is
    // reported as an HttpStatusException.
    var refreshBudget = 1
    while (true) {
      val outcome = doDownload(uri, outFile, resumeFromByte, sink, currentHeaders)
      if (outcome is Outcome.AuthFailure &&
          refreshAuthHeaders != null &&
          refreshBudget > 0) {
        // An exception thrown by the refresh callback counts the same as a null return and falls
        // through to reporting the auth failure.
        val fresh = runCatching { refreshAuthHeaders(outcome.statusCode) }.getOrNull()
        if (fresh != null) {
          // The refreshed map replaces the previous headers entirely rather than merging with
          // them.
          currentHeaders = fresh
          refreshBudget--
          continue
        }
      }
      // Nothing is sent to the sink for Cancelled because doDownload has already called
      // sink.onError with an InterruptedException.
      when (outcome) {
        is Outcome.Success -> sink.onComplete()
        is Outcome.AuthFailure -> sink.onError(HttpStatusException(outcome.statusCode, uri.toString()))
        is Outcome.Error -> sink.onError(outcome.exception)
        is Outcome.Cancelled -> Unit
      }
      return
    }
  }

  /**
   * The result of a single HTTP attempt, which the download loop turns into exactly one sink call
   * or a retry.
   */
  private sealed class Outcome {
    object Success : Outcome()

    object Cancelled : Outcome()

    data class AuthFailure(val statusCode: Int) : Outcome()

    data class Error(val exception: Exception) : Outcome()
  }

  private fun doDownload(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: PakDownloader.ProgressSink,
      headers: Map<String, String>,
  ): Outcome {
    val requestBuilder = Request.Builder().url(uri.toString())
    for ((name, value) in headers) {
      requestBuilder.addHeader(name, value)
    }
    if (resumeFromByte > 0) {
      // Requests an open-ended range, so an offset of 1000 sends "bytes=1000-" and the server
      // should return everything from byte 1000 on.
      requestBuilder.addHeader("Range", "bytes=$resumeFromByte-")
    }

    val response =
        try {
          client.newCall(requestBuilder.build()).execute()
        } catch (e: IOException) {
          return Outcome.Error(e)
        }

    response.use { resp ->
      if (resp.code == 401 || resp.code == 403) {
        // Auth statuses are returned before the generic status check so the caller's loop can
        // refresh headers and retry.
        return Outcome.AuthFailure(resp.code)
      }
      if (!resp.isSuccessful && resp.code != 206) {
        return Outcome.Error(HttpStatusException(resp.code, uri.toString()))
      }

      // Only a 206 counts as a resume, so a plain 200 sent in answer to a Range request makes the
      // download restart from byte zero.
      val isResume = resp.code == 206
      val body = resp.body ?: return Outcome.Error(IOException("Empty response body for $uri"))
      // OkHttp reports an unknown length as -1, and both that and 0 are treated as no declared
      // length.
      val declaredLength = body.contentLength().takeIf { it > 0 }
      val totalBytes =
          when {
            isResume -> {
              // Validate the server's Content-Range start matches what we asked for.
              val contentRange = resp.header("Content-Range")
              // For "bytes 1000-4999/5000" the start is 1000 and the total is 5000. If the total
              // is "*", it falls back to the body length plus the offset, so 4000 + 1000 = 5000.
              val serverRangeStart =
                  contentRange?.removePrefix("bytes ")?.substringBefore("-", "")?.toLongOrNull()
              if (serverRangeStart != null && serverRangeStart != resumeFromByte) {
                return Outcome.Error(
                    IOException(
                        "Server Content-Range start $serverRangeStart does not match " +
                            "requested resume offset $resumeFromByte"))
              }
              contentRange?.substringAfter("/")?.toLongOrNull()
                  ?: declaredLength?.let { it + resumeFromByte }
            }
            declaredLength != null -> declaredLength
            else -> null
          }
      // Append mode is only safe if we are genuinely resuming.
      val appendMode = isResume
      // A non-resume response overwrites from scratch, so any partial file left from an earlier
      // attempt is discarded.
      if (!appendMode && outFile.exists()) {
        outFile.delete()
      }

      var bytesDownloaded = if (appendMode) resumeFromByte else 0L
      try {
        // No fsync per chunk; the file is synced once after the last chunk.
        RandomAccessFile(outFile, "rw").use { raf ->
          raf.seek(bytesDownloaded)
          val buffer = ByteArray(BUFFER_SIZE)
          val inputStream: InputStream = body.byteStream()
          while (true) {
            // Cancellation is checked before each read, so a stop takes effect within one buffer
            // of data.
            if (sink.isCancelled()) {
              sink.onError(InterruptedException("Download cancelled"))
              return Outcome.Cancelled
            }
            val n = inputStream.read(buffer)
            if (n == -1) break
            raf.write(buffer, 0, n)
            bytesDownloaded += n
            sink.onProgress(bytesDownloaded, totalBytes)
          }
          // Drop any stale bytes past what was written, then flush to disk.
          raf.setLength(bytesDownloaded)
          raf.fd.sync()
        }
      } catch (e: IOException) {
        return Outcome.Error(e)
      }
      // Detect truncated/short responses: if the server declared length (or Content-Range) and we
      // got fewer bytes, the download is incomplete and must be reported as an error (so it isn't
      // counted as complete).
      if (totalBytes != null && bytesDownloaded < totalBytes) {
        return Outcome.Error(
            IOException(
                "Truncated response: got $bytesDownloaded of $totalBytes bytes " +
                    "(server closed early)"))
      }
      // Success is returned when the byte count reached the expected total or when no total could
      // be determined.
      return Outcome.Success
    }
  }

  companion object {
    /**
     * Each read pulls at most 8192 bytes, and progress is reported after each one.
     */
    private const val BUFFER_SIZE = 8192
  }
}
