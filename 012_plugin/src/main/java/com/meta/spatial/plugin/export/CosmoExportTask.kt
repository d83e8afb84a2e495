package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.getOSBasedCosmoCLI
import com.meta.spatial.plugin.metaSpatialSDKDownloadLink
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * CosmoExportTask: A Gradle task to export Meta Spatial Editor projects
 * through the Meta Spatial CLI.
 */
abstract class CosmoExportTask : DefaultTask() {

  /**
   * The path to the Meta Spatial Editor CLI.
   * - Optional: If not set, we attempt to find a default CLI.
   * - Input: Used as an input for the task.
   */
  @get:Optional @get:Input abstract val cliPath: Property<String>

  /**
   * The list of export items to be exported.
   * Each item holds a project path, an output path and an optional
   * composition path or cosmo object path.
   */
  @get:Input abstract val exportItems: ListProperty<CosmoExportItemExtension>

  // Link to Meta Spatial SDK downloads for error messages.
  private val spatialEditorDownloadLink = metaSpatialSDKDownloadLink

  /**
   * CLI executor instance, responsible for running the CLI commands.
   * - Marked as @Internal so it won't be considered an input.
   */
  @Internal var cliExecutor: ICLIExecutor

  /**
   * Function that retrieves the CLI File object.
   * - Defaults to [getOSBasedCosmoCLI].
   * - Can be replaced through its setter.
   */
  @Internal var getCLI: () -> File? = { getOSBasedCosmoCLI() }

  /**
   * Initialization block:
   * - Sets up default for [cliPath], lazily resolving if not specified.
   * - Creates a [CLIExecutor] by default.
   */
  init {
    // The convention applies only when cliPath is not set. The provider runs on the first
    // cliPath.get(), so a missing CLI fails the build at that point rather than at configuration.
    cliPath.convention(
        // Lazy evaluation with a default if not provided by the user.
        project.provider {
          // getCLI is read when the provider runs, so a replacement assigned after construction is
          // still used.
          val cli =
              getCLI()
                  ?: throw RuntimeException(
                      """Meta Spatial CLI not found. Please make sure the Meta Spatial CLI is installed and the path provided is accurate. The Meta Spatial CLI is installed alongside Meta Spatial Editor which can be downloaded from $spatialEditorDownloadLink"""
                          .trimMargin())
          cli.absolutePath
        }
    )
    // This is a var, so another executor can be assigned in place of the default.
    cliExecutor = CLIExecutor(project.logger)
  }

  /**
   * Task Action:
   * - Ensures the CLI file exists.
   * - Iterates through each export item and performs the export conversion.
   */
  @TaskAction
  fun taskAction() {
    // Check the CLI path file
    if (!Files.exists(Paths.get(cliPath.get()))) {
      // This check covers both a user-set path and the resolved default.
      throw RuntimeException(
          """Meta Spatial CLI not found at: ${cliPath.get()}. Please make sure the Meta Spatial CLI is installed and the path provided is accurate. The Meta Spatial CLI is installed alongside Meta Spatial Editor which can be downloaded from $spatialEditorDownloadLink"""
              .trimMargin())
    }

    // Run the CLI for each export item.
    exportItems.get().forEach { exportItem -> export(exportItem) }
  }

  /**
   * Exports a single [CosmoExportItemExtension] item through the CLI.
   */
  private fun export(cosmoExportItemExtension: CosmoExportItemExtension): Int {
    val proejctPath = cosmoExportItemExtension.projectPath.get()
    val outputPath = cosmoExportItemExtension.outputPath.get()
    val compositionPath = cosmoExportItemExtension.compositionPath.get()
    val cosmoObjectPath = cosmoExportItemExtension.cosmoObjectPath.get()

    logger.info("Exporting $proejctPath as $outputPath")

    // The CLI path comes first, as the program to run, followed by the export subcommand and its
    // flags.
    val commandArgs =
        arrayListOf<String>()
            .apply {
              add(cliPath.get())
              add("export")
              add("-p")
              add(proejctPath)
              add("-o")
              add(outputPath)
            }
            .apply {
              // A composition path wins over a cosmo object path. If both are blank, only the
              // project and output flags are passed.
              if (compositionPath.isNotBlank() == true) {
                addAll(listOf("-c", compositionPath))
              } else if (cosmoObjectPath.isNotBlank() == true) {
                addAll(listOf("-o", cosmoObjectPath))
              }
            }

    val exitValue = cliExecutor.execute(File(cliPath.get()), commandArgs).component1()

    // Only exit values above zero are logged as an error. No exception is thrown, so the remaining
    // items still export.
    if (exitValue > 0) {
      logger.error("An error occurred exporting $proejctPath as $outputPath")
    } else {
      logger.info("Exporting $proejctPath as $outputPath completed successfully")
    }

    return exitValue
  }
}
