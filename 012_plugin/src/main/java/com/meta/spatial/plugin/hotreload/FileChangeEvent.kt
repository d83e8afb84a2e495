/*
 * Models reported changes: scene changes carry only the watched path; shader and asset changes
 * also carry their raw watch events.
 */
package com.meta.spatial.plugin.hotreload

import java.nio.file.Path
import java.nio.file.WatchEvent

sealed class FileChangeEvent {
  data class SceneChange(val watchedPath: Path) : FileChangeEvent()

  data class ShaderChange(val watchedPath: Path, val events: List<WatchEvent<*>>) :
      FileChangeEvent()

  data class AssetChange(
      val watchedPath: Path,
      val events: List<WatchEvent<*>>,
  ) : FileChangeEvent()
}
