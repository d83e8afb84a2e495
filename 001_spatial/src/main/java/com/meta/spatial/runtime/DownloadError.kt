package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.PakManager
import java.io.File

/**
 * Describes why a PAK download failed. Each subtype maps to a specific failure
 * category and carries the context of that failure.
 */
sealed class DownloadError {

  /**
   * A supplied URI was rejected.
   */
  data class InvalidUri(val uri: Uri, val reason: String) : DownloadError()

  /**
   * A network-level error occurred during the download.
   *
   * @param cause any subclass of [Exception] describing the failure
   * @param httpStatus the HTTP status code, or null for non-HTTP failures
   */
  data class NetworkFailure(val cause: Exception, val httpStatus: Int?) : DownloadError()

  /**
   * The device disk was full before the download could finish.
   */
  data class DiskFull(val bytesWritten: Long, val requiredBytes: Long?) : DownloadError()

  /**
   * An I/O error occurred writing to or reading from the local file system.
   */
  data class IoError(val cause: Exception, val path: File) : DownloadError()

  /**
   * The downloaded file's byte size did not match what was expected.
   */
  data class SizeMismatch(val expectedSize: Long, val actualSize: Long) : DownloadError()

  /**
   * Validation of the downloaded file failed.
   */
  data class ValidationFailed(val reason: String) : DownloadError()

  /**
   * The downloaded file failed mount validation with the given
   * [com.meta.spatial.core.PakManager.MountStatus]. Distinct from
   * [ValidationFailed], which carries a free-form `reason`.
   */
  data class MountValidationFailed(val mountStatus: PakManager.MountStatus) : DownloadError()

  /**
   * The download was cancelled via [DownloadHandle.cancel].
   */
  object Cancelled : DownloadError()

  /**
   * An unexpected error that doesn't fit any other category.
   */
  data class Unknown(val cause: Exception) : DownloadError()

  /**
   * Whether this failure type is generally retryable. [NetworkFailure],
   * [IoError], [Unknown] and [ValidationFailed] are marked retryable; all
   * others are not.
   */
  val isRetryable: Boolean
    get() = when (this) {
      is NetworkFailure -> true
      is IoError -> true
      is Unknown -> true
      is ValidationFailed -> true
      is SizeMismatch -> false
      is DiskFull -> false
      is Cancelled -> false
      is MountValidationFailed -> false
      is InvalidUri -> false
    }
}
