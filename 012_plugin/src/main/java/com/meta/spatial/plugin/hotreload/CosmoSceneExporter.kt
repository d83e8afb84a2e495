/*
 * Runs a Cosmo CLI export for each configured item in list order, with all items sharing one CLI
 * executor.
 */
package com.meta.spatial.plugin.hotreload

import com.meta.spatial.plugin.export.CLIExecutor
import com.meta.spatial.plugin.export.ICLIExecutor
import com.meta.spatial.plugin.export.SpatialEditorExportItemExtension
import com.meta.spatial.plugin.export.SpatialEditorExportTask
import java.io.File
import org.gradle.api.logging.Logger

/**
 * [SceneExporter] that drives the Cosmo CLI through [CLIExecutor] and [SpatialEditorExportTask].
 */
class CosmoSceneExporter(
    private val exportItems: List<SpatialEditorExportItemExtension>,
    private val cliExecutable: File?,
    private val logger: Logger,
) : SceneExporter {

  override fun exportAll() {
    // With no items or no CLI executable, exporting silently does nothing rather than failing.
    if (exportItems.isEmpty() || cliExecutable == null) {
      return
    }
    // Created once per call and reused for every item.
    val executor: ICLIExecutor = CLIExecutor(logger)
    exportItems.forEach { item ->
      SpatialEditorExportTask.export(cliExecutable, item, executor, logger)
    }
  }
}
