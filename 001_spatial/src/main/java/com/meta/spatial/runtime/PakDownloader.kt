package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/** PakDownloader — JVM interface to perform downloads used by the pak system, with optional resume support. */
public interface PakDownloader {
  public interface ProgressSink {
    /** Report progress; [totalBytes] is null when the total size is unknown. */
    public fun onProgress(bytesDownloaded: Long, totalBytes: Long?)

    /** Report that the download finished. */
    public fun onComplete()

    /** Report a failure of the download. */
    public fun onError(exception: Exception)

    /** Query if the task was cancelled. */
    public fun isCancelled(): Boolean
  }

  /**
   * @param uri Remote URL.
   * @param outFile Final destination file.
   * @param resumeFromByte Byte offset to resume the download from.
   * @param sink Receives progress, completion and errors.
   */
  public fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
  )

  /**
   * Header-aware download entrypoint. Default implementation ignores the headers and falls back to the basic overload.
   */
  public fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
  ) {
    // This default drops the headers, so an implementation that needs them must override this
    // overload.
    download(uri, outFile, resumeFromByte, sink)
  }

  /**
   * Extension that lets callers supply a callback to refresh auth headers. Default implementation falls back to the
   * header-aware overload.
   */
  public fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((Int) -> Map<String, String>?)?,
  ) {
    // This default ignores refreshAuthHeaders, so no refresh happens unless an implementation
    // overrides this overload.
    download(uri, outFile, resumeFromByte, sink, headers)
  }
}
