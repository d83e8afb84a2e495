/*
 * Models a download's lifecycle as a closed set of states: Downloading carries progress, Ready the
 * file and Failed the error.
 */
package com.meta.spatial.runtime

import java.io.File

/** Represents the state of a download operation. */
sealed class DownloadState {
  object Idle : DownloadState()

  data class Downloading(val progress: DownloadProgress) : DownloadState()

  object Validating : DownloadState()

  data class Ready(val file: File) : DownloadState()

  data class Failed(val error: DownloadError) : DownloadState()
}
