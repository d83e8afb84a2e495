/*
 * Maps an OS name to a platform by case-insensitive substring checks; a name matching neither win
 * nor mac becomes LINUX.
 */
package com.meta.spatial.plugin

import java.util.Locale

enum class OperatingSystem {
  WINDOWS,
  MACOS,
  LINUX;

  companion object {
    fun from(osName: String): OperatingSystem {
      return when {
        osName.lowercase(Locale.ROOT).contains("win") -> WINDOWS
        osName.lowercase(Locale.ROOT).contains("mac") -> MACOS
        else -> LINUX
      }
    }
  }
}
