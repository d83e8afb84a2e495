/*
 * Bundles the settings hot reload needs for an app's activity, shaders and assets in one immutable
 * value.
 */
package com.meta.spatial.plugin.hotreload

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

data class HotReloadConfig(
    val packageName: String,
    val mainActivity: String,
    val assetsDir: File,
    val shaderEnabled: Boolean,
    val shaderNdkDirectory: File?,
    val shaderSourceDirectories: List<File>,
    val cosmoProjectPaths: Set<Path>,
    val shaderOutDir: File,
) {
  /**
   * Computed once from packageName; for example, com.example.app yields
   * .../data/com.example.app/files/app_assets/.
   */
  val deviceAssetsDirectory: Path =
      Paths.get("/storage/emulated/0/Android/data/${packageName}/files/app_assets/")
}
