package com.meta.spatial.runtime

/**
 * Progress update for a download.
 *
 * @property bytesDownloaded the number of bytes downloaded so far
 * @property totalBytes the expected total file size, or null if unknown
 * @property bytesPerSecond approximate download rate in bytes per second
 * @property resumedFromByte the byte offset the download resumed from
 */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long?,
    val bytesPerSecond: Long,
    val resumedFromByte: Long,
) {
    /** Fraction complete, or null if total is unknown or not positive. */
    val fraction: Float?
        get() = totalBytes?.let { if (it > 0) bytesDownloaded.toFloat() / it else null }
}
