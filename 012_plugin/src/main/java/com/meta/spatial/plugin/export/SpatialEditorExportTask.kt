/*
 * Runs an external export CLI once for each configured export item. The task action first fails if
 * there are items and the CLI file is unset or missing. Its message includes the CLI path when one
 * is known and a download link from the tooling service, with wording chosen by operating system.
 * It then reuses an injected ICLIExecutor, or creates and stores a CLIExecutor, and calls the
 * companion export for each item in list order, stopping at the first item that fails. export
 * probes the CLI with a version command to choose the legacy or the new command form.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.OperatingSystem
import com.meta.spatial.plugin.SpatialToolingService
import java.io.File
import java.util.Properties
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.Logger
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Incorrect to cache: runs the external Spatial Editor CLI over .metaspatial project " +
            "sources supplied via the @Internal exportItems (not tracked as inputs), so its " +
            "output is not a pure function of declared inputs and could be stale or wrong if cached."
)
abstract class SpatialEditorExportTask : DefaultTask() {
  /**
   * Optional, so the task can be configured without a CLI; taskAction requires the CLI only when
   * there is at least one item.
   */
  @get:Optional
  @get:InputFile
  @get:PathSensitive(PathSensitivity.NONE)
  abstract val cliExecutable: RegularFileProperty

  // Let gradle not track the files specified in the input.
  // This way Gradle doesn't care whether files exist and, simply, doesn't make
  // assumptions about their state.
  @get:Internal abstract val exportItems: ListProperty<SpatialEditorExportItemExtension>

  @get:OutputDirectories abstract val outputDirectories: ListProperty<Directory>

  @get:Internal abstract val spatialTooling: Property<SpatialToolingService>

  /**
   * Stays null unless it is set from outside; taskAction fills it with a CLIExecutor on first use,
   * so another executor can be supplied before the task runs.
   */
  @Internal var cliExecutor: ICLIExecutor? = null

  @TaskAction
  fun taskAction() {
    if (exportItems.get().isNotEmpty() &&
        (cliExecutable.orNull == null || !cliExecutable.get().asFile.exists())) {
      // Empty when no path was configured, which drops the location clause from the message.
      val cliPath = cliExecutable.orNull?.asFile?.absolutePath ?: ""
      val locationMessage =
          if (cliPath.isNotEmpty()) {
            " at: $cliPath"
          } else {
            ""
          }
      val downloadLink = spatialTooling.get().downloadLink.get()

      val errorMessage =
          if (spatialTooling.get().operatingSystem.get() == OperatingSystem.LINUX) {
            "Meta Spatial Editor CLI not found$locationMessage. Please make sure the Meta Spatial Editor CLI is installed and the path provided is accurate. The Meta Spatial Editor CLI can be downloaded from $downloadLink"
          } else {
            "Meta Spatial Editor CLI not found$locationMessage. Please make sure the Meta Spatial Editor CLI is installed and the path provided is accurate. The Meta Spatial Editor CLI is installed alongside Meta Spatial Editor which can be downloaded from $downloadLink"
          }

      throw RuntimeException(errorMessage.trimMargin())
    }

    val executor = cliExecutor ?: CLIExecutor(logger).also { cliExecutor = it }

    // With an empty item list no export runs, so an unset CLI is never read here.
    exportItems.get().forEach { export(cliExecutable.get().asFile, it, executor, logger) }
  }

  companion object {
    fun export(
        cli: File,
        item: SpatialEditorExportItemExtension,
        cliExecutor: ICLIExecutor,
        logger: Logger,
    ): Int {
      val projectPath = item.projectPath.get().asFile.absolutePath
      val outputPath = item.outputPath.get().asFile.absolutePath
      // Absent optional paths become empty strings, which the isNotBlank checks below treat as not
      // given.
      val compositionPath =
          if (item.compositionPath.isPresent) item.compositionPath.get().asFile.absolutePath
          else ""
      val spatialEditorObjectPath =
          if (item.spatialEditorObjectPath.isPresent)
              item.spatialEditorObjectPath.get().asFile.absolutePath
          else ""

      logger.info("Exporting $projectPath as $outputPath")

      val commandListLegacy =
          mutableListOf(cli.absolutePath, "export", "-p", projectPath, "-o", outputPath)

      // The new form passes the SDK version from the version property, which reads the resource
      // again on each access.
      val commandListNew =
          mutableListOf(
              cli.absolutePath,
              "export",
              "--spatial-sdk-version",
              version,
              "-p",
              projectPath,
              "-o",
              outputPath,
          )

      // Need to check if the CLI version is compatible with the SDK version.
      // A non-zero exit from the 'version' command means the older Cosmo CLI, which gets the
      // legacy export command and an error message.
      val exitValueForVersionCheck =
          cliExecutor.execute(cli, listOf(cli.absolutePath, "version")).component1()
      // Only exit values above zero count as legacy; zero or a negative exit value selects the new
      // command.
      val isLegacyCosmoCli = exitValueForVersionCheck > 0
      val commandList = if (isLegacyCosmoCli) commandListLegacy else commandListNew

      // A composition path takes precedence over an object path; when both are set, only -c is
      // added.
      if (compositionPath.isNotBlank()) {
        commandList.addAll(listOf("-c", compositionPath))
      } else if (spatialEditorObjectPath.isNotBlank()) {
        commandList.addAll(listOf("-o", spatialEditorObjectPath))
      }

      if (isLegacyCosmoCli) {
        logger.error(
            "This version of Spatial SDK: $version is incompatible with the current Spatial Editor version. Please upgrade your Spatial Editor version to v5+.")
      }

      val result = cliExecutor.execute(cli, commandList)
      val exitValue = result.component1()
      val errorMessage = result.component2()

      // Any non-zero exit is logged and thrown, which stops the caller's loop, so a returned value
      // is always 0.
      if (exitValue != 0) {
        val err = "An error occurred exporting $projectPath as $outputPath\n$errorMessage"
        logger.error(err)
        throw GradleException(err)
      } else {
        logger.info("Exporting $projectPath as $outputPath completed successfully")
      }

      return exitValue
    }

    /**
     * Throws IllegalStateException when /version.properties is not on the classpath, and returns
     * Unknown when the file has no version key.
     */
    val version: String
      get() {
        val properties = Properties()
        val inputStream =
            SpatialEditorExportTask::class.java.getResourceAsStream("/version.properties")
                ?: throw IllegalStateException("Version properties file not found")
        inputStream.use { stream -> properties.load(stream) }
        return properties.getProperty("version") ?: "Unknown"
      }
  }
}
