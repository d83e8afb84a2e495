/*
 * Runs an external CLI export once per configured item, in list order, and echoes the process
 * output to the build log. The CLI path falls back to an OS-based lookup when it is unset, and
 * taskAction checks that the file exists before any export starts.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.getMetaSpatialSDKDownloadLink
import com.meta.spatial.plugin.getOSBasedCosmoCLI

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Paths

import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

abstract class CosmoExportTask : DefaultTask() {
  @get:Optional @get:Input abstract val cliPath: Property<String>
  @get:Input abstract val exportItems: ListProperty<CosmoExportItemExtension>

  init {
    // The lambda runs only when cliPath is read without an explicit value, so a missing CLI fails
    // at that read and not while the task is being created; by then spatialEditorDownloadLink
    // below has been initialized.
    cliPath.convention(project.provider {
      val spatialCLI = getOSBasedCosmoCLI()
      if (spatialCLI == null) {
        throw RuntimeException("""Meta Spatial CLI not found. Please make sure the Meta Spatial CLI is installed and the path provided is accurate. The Meta Spatial CLI is installed alongside Meta Spatial Editor which can be downloaded from $spatialEditorDownloadLink""".trimMargin())
      }
      spatialCLI.absolutePath
    })
  }

  private val spatialEditorDownloadLink = getMetaSpatialSDKDownloadLink()

  @TaskAction
  fun taskAction() {
    if (!Files.exists(Paths.get(cliPath.get()))) {
      throw RuntimeException("""Meta Spatial CLI not found at: ${cliPath.get()}. Please make sure the Meta Spatial CLI is installed and the path provided is accurate. The Meta Spatial CLI is installed alongside Meta Spatial Editor which can be downloaded from $spatialEditorDownloadLink""".trimMargin())
    }

    // A failed export does not stop the loop: export only logs the error, and the next item still
    // runs.
    for (item in exportItems.get()) {
      export(item)
    }
  }

  private fun export(item: CosmoExportItemExtension): Int {
    val projectPath = item.projectPath.get()
    val outputPath = item.outputPath.get()
    val compositionPath = item.compositionPath.get()
    val cosmoObjectPath = item.cosmoObjectPath.get()

    println("Exporting $projectPath as $outputPath")

    val commandList = mutableListOf(cliPath.get(), "export", "-p", projectPath, "-o", outputPath)
    // The composition path takes precedence, and the object path is appended only when the
    // composition path is blank, so setting both passes just -c.
    if (compositionPath.isNotBlank()) {
      commandList.addAll(listOf("-c", compositionPath))
    } else if (cosmoObjectPath.isNotBlank()) {
      commandList.addAll(listOf("-o", cosmoObjectPath))
    }

    val pb = ProcessBuilder(commandList)
    // Merging stderr into stdout lets one reader drain all the output, and reading it to the end
    // before waitFor keeps the child from blocking on a full pipe.
    pb.redirectErrorStream(true)
    val process = pb.start()
    BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
      var line: String?
      while (reader.readLine().also { line = it } != null) {
        println(line)
      }
    }
    val exitValue = process.waitFor()
    if (exitValue > 0) {
      logger.error("An error occurred exporting $projectPath as $outputPath")
    } else {
      println("Exporting $projectPath as $outputPath completed successfully")
    }
    return exitValue
  }
}
