package com.meta.spatial.plugin.hotreload

import java.io.File
import java.security.MessageDigest

// Utility class to take a directory snapshot to compare with the new one after changes are detected
// Each file has its sha256 hash stored in the snapshot
class DirectorySnapshot(val directory: File) {
  /**
   * Computed once at construction, so later disk changes show up only by taking a new snapshot and
   * calling diff.
   */
  val snapshot: Map<String, String> = takeSnapshot()

  private fun takeSnapshot(): Map<String, String> {
    val snapshot = LinkedHashMap<String, String>()
    directory.walkTopDown().forEach { file ->
      if (file.isFile) {
        val fileHash = hashFile(file)
        // Keys are absolute paths, so diff only matches files between snapshots of the same
        // directory location.
        snapshot[file.absolutePath] = fileHash
      }
    }
    return snapshot
  }

  private fun hashFile(file: File): String {
    val buffer = ByteArray(8192)
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { fis ->
      var bytesRead: Int
      while (fis.read(buffer).also { bytesRead = it } != -1) {
        digest.update(buffer, 0, bytesRead)
      }
    }
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  fun diff(other: DirectorySnapshot): List<String> {
    val newOrModifiedFiles = mutableListOf<String>()

    // Check for added or modified files
    for ((filePath, fileHash) in snapshot) {
      val otherHash = other.snapshot[filePath]
      if (otherHash == null || otherHash != fileHash) {
        newOrModifiedFiles.add(filePath)
      }
    }

    // Check for removed files (present in `other` but not in `this`)
    for (filePath in other.snapshot.keys) {
      if (!snapshot.containsKey(filePath)) {
        newOrModifiedFiles.add(filePath)
      }
    }

    return newOrModifiedFiles
  }
}
