package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/** Represents a download request for a PAK file or runtime media. */
data class DownloadRequest(
    val uri: Uri,
    val destinationFile: File,
    val pakName: String,
    /** Expected file size in bytes (if known). */
    val expectedSizeBytes: Long? = null,
    /** Optional validator to verify file integrity; it returns null when the file is valid. */
    val validator: ((File) -> DownloadError?)? = null,
    /** Whether to attempt resume if a temporary partial file exists. */
    val allowResume: Boolean = true,
    /** Optional verification of temp file content when resuming */
    val resumeValidator: ((File, Long) -> Boolean)? = null,
    /** Optional HTTP headers to include with the request. */
    val headers: Map<String, String> = emptyMap(),
    /** Callback to refresh auth headers. */
    val refreshAuthHeaders: ((Int) -> Map<String, String>?)? = null,
    /** Optional per-request timeout override for validator runs (milliseconds). */
    val validatorTimeoutMs: Long? = null,
)
