package com.meta.spatial.runtime

/** Thrown when a pak download fails. */
public class PakDownloadException(public val error: DownloadError) :
    RuntimeException("Pak download failed: $error")
