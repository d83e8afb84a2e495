/*
 * Runs an interactive hot-reload session as a Gradle task: it checks the required inputs, records
 * a telemetry event, turns the task properties into a HotReloadConfig, and hands that config to a
 * HotReloadOrchestrator built with ADB, shader-compiling and scene-exporting collaborators. The
 * orchestrator is initialized before any watcher is registered on the shared WatchService. The
 * task then blocks inside the watch loop until that loop returns or throws.
 */
package com.meta.spatial.plugin.hotreload

import com.meta.spatial.plugin.SpatialToolingService
import com.meta.spatial.plugin.TelemetryBuildService
import com.meta.spatial.plugin.export.SpatialEditorExportItemExtension
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.WatchService
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Nothing to cache: a blocking, interactive file-watch loop that pushes assets to " +
            "a connected device over ADB; it produces no build output and its device side " +
            "effects cannot be cached."
)
abstract class HotReloadTask : DefaultTask() {
  @get:Input abstract val appPackage: Property<String>
  @get:Input abstract val appMainActivity: Property<String>
  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val assetsDir: DirectoryProperty
  @get:Input abstract val enableShaderCompilation: Property<Boolean>
  /**
   * The Internal properties below are read only at execution time and are left out of Gradle's
   * up-to-date input tracking.
   */
  @get:Internal abstract val telemetryService: Property<TelemetryBuildService>
  @get:Internal abstract val projectDirectory: DirectoryProperty
  @get:Internal abstract val shaderNdkDirectory: DirectoryProperty
  @get:Internal abstract val shaderAetherIncludesDirectories: ListProperty<Directory>
  @get:Internal abstract val shaderSourceDirectories: ListProperty<Directory>
  @get:Internal abstract val cosmoExportItems: ListProperty<SpatialEditorExportItemExtension>
  @get:Internal abstract val cosmoCliExecutable: RegularFileProperty
  @get:Internal abstract val spatialTooling: Property<SpatialToolingService>

  @TaskAction
  fun taskAction() {
    if (!appPackage.isPresent) throw RuntimeException("Please provide your appPackage for hot reloading")
    if (!assetsDir.isPresent) throw RuntimeException("Please provide your assetsDir for hot reloading")
    if (!appMainActivity.isPresent) throw RuntimeException("Please provide your appMainActivity for hot reloading")
    // Telemetry is optional; with no service set, nothing is sent.
    telemetryService.orNull?.sendTelemetryData("hotReloadTaskExecuted")

    // Shaders are handled only when the flag is true and an NDK directory is set; for example,
    // flag true with no NDK directory gives shaderEnabled false, a null NDK directory and no
    // shader source directories.
    val hasShaderConfig = enableShaderCompilation.get() && shaderNdkDirectory.isPresent
    val config =
        HotReloadConfig(
            packageName = appPackage.get(),
            mainActivity = appMainActivity.get(),
            assetsDir = projectDirectory.get().asFile.resolve(assetsDir.get().asFile),
            shaderEnabled = hasShaderConfig,
            shaderNdkDirectory = if (hasShaderConfig) shaderNdkDirectory.get().asFile else null,
            shaderSourceDirectories =
                if (hasShaderConfig) shaderSourceDirectories.getOrElse(emptyList()).map { it.asFile }
                else emptyList(),
            cosmoProjectPaths =
                cosmoExportItems.get().takeIf { it.isNotEmpty() }?.map { it.projectPath.get().asFile.toPath().parent }?.toSet()
                    ?: emptySet(),
            shaderOutDir = getNewTempDir(),
        )

    val orchestrator =
        HotReloadOrchestrator(
            config = config,
            deviceExecutor = AdbDeviceCommandExecutor(),
            shaderCompiler =
                DefaultShaderCompiler(
                    shaderAetherIncludesDirectories.getOrElse(emptyList()),
                    shaderSourceDirectories.getOrElse(emptyList()),
                    logger,
                    spatialTooling.get().operatingSystem.get(),
                ),
            sceneExporter =
                CosmoSceneExporter(cosmoExportItems.orNull ?: emptyList(), cosmoCliExecutable.orNull?.asFile, logger),
        )

    // Initialization runs once, before any watcher is registered.
    orchestrator.initialize()

    val watchService: WatchService = FileSystems.getDefault().newWatchService()
    // use closes the WatchService when the loop ends or throws.
    watchService.use {
      orchestrator.registerWatchers(watchService)
      orchestrator.runWatchLoop(watchService)
    }
  }

  /**
   * Empties the task's own temporary directory and returns it, so shader output from an earlier
   * run is removed; if listFiles returns null, nothing is deleted.
   */
  private fun getNewTempDir(): File {
    temporaryDir.listFiles()?.forEach {
      if (it.isDirectory) {
        it.deleteRecursively()
      } else {
        it.delete()
      }
    }
    return temporaryDir
  }
}
