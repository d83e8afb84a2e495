/*
 * Picks the component schema XML files for a build and copies them flat into the output directory,
 * which is cleared first. Files named by scenes/config.json custom paths are used whenever at
 * least one exists. Otherwise the configured xmlDirectory supplies them, and an error is logged
 * for XML files whose root element is not ComponentSchema. xmlDirectory and projectDirectory are
 * internal, so only xmlInputFiles and configJsonFiles feed Gradle's up-to-date checks.
 */
package com.meta.spatial.plugin

import com.google.gson.Gson
import com.meta.spatial.plugin.schematizedcomponents.ConfigJson
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Resolves component schema XML files and copies them to [outputDirectory].
 *
 * Resolution order:
 * 1. scenes/config.json spatial.editor.customComponentXmlsPath — if it yields any files, used as-is
 * 2. spatial.components.xmlDirectory extension — fallback when config.json yields no files
 */
@DisableCachingByDefault(
    because =
        "Incorrect to cache: reads component XML directories resolved dynamically from scenes/config.json at execution time, which are not all declared as task inputs, so a cache key would be incomplete and could serve stale output.",
)
abstract class ResolveComponentXmlsTask : DefaultTask() {

  /**
   * Not tracked as an input; it is read at execution time as the fallback source.
   */
  @get:Internal abstract val xmlDirectory: DirectoryProperty

  @get:InputFiles
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val xmlInputFiles: ConfigurableFileCollection

  /**
   * Base for locating scenes/config.json and the src/main/components path; being internal, its
   * absolute location does not affect up-to-date checks.
   */
  @get:Internal abstract val projectDirectory: DirectoryProperty

  /**
   * scenes/config.json, whose contents determine which component XML files this task resolves
   * and copies (see [resolveXmlFiles]).
   */
  @get:InputFiles
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val configJsonFiles: ConfigurableFileCollection

  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  @TaskAction
  fun resolve() {
    val outputDir = outputDirectory.get().asFile
    // Clearing first removes XML files left from earlier runs that are no longer resolved.
    outputDir.deleteRecursively()
    outputDir.mkdirs()

    // Files are copied by name only, so two sources with the same file name overwrite each other
    // and the later one in the list wins.
    resolveXmlFiles().forEach { xmlFile ->
      xmlFile.copyTo(File(outputDir, xmlFile.name), overwrite = true)
    }
  }

  /**
   * Returns the config.json files when that yields at least one file, else the XML files from
   * xmlDirectory, else an empty list.
   */
  private fun resolveXmlFiles(): List<File> {
    // 1) Parse config.json custom paths if present
    val scenesDir = projectDirectory.get().dir("scenes").asFile
    val configFile = File(scenesDir, "config.json")
    if (configFile.exists()) {
      val configJson = parseConfigJson(configFile)
      val customPaths = configJson?.customComponentXmlsPath
      val xmlFilesFromConfig =
          if (configJson != null && customPaths != null) {
            // Each custom path is relative to scenes and may name a directory, contributing its
            // direct .xml children, or a single file, taken whatever its extension; missing paths
            // contribute nothing.
            customPaths.flatMap { relativePath ->
              val pathDir = File(scenesDir, relativePath).canonicalFile
              when {
                pathDir.exists() && pathDir.isDirectory ->
                    pathDir.listFiles { file -> file.isFile && file.extension == "xml" }?.toList()
                            ?: emptyList()
                pathDir.exists() && pathDir.isFile -> listOf(pathDir)
                else -> emptyList()
              }
            }
          } else {
            emptyList()
          }
      // An unparsable config, a missing key or paths that match nothing all fall through to
      // xmlDirectory.
      if (xmlFilesFromConfig.isNotEmpty()) {
        warnIfXmlDirectoryAlsoHasContent()
        return xmlFilesFromConfig
      }
    }

    // 2) Fall back to spatial.components.xmlDirectory extension directory
    xmlDirectory.orNull
        ?.asFile
        ?.let { dir ->
          if (dir.exists() && dir.isDirectory) {
            val allXmlFiles =
                dir.listFiles { file -> file.isFile && file.extension == "xml" }?.toList()
                    ?: emptyList()
            val nonComponentFiles = allXmlFiles.filter { !isComponentSchemaXml(it) }
            if (nonComponentFiles.isNotEmpty()) {
              logger.error(
                  "spatial.components.xmlDirectory '${dir.absolutePath}' contains XML files that " +
                      "are not component schemas: ${nonComponentFiles.joinToString { it.name }}\n" +
                      "Point spatial.components.xmlDirectory to a directory containing only component XML files.")
            }
            // Non-schema files are still returned and copied; the mismatch is only logged.
            return allXmlFiles
          }
        }

    return emptyList()
  }

  /**
   * Warns when xmlDirectory holds XML files yet is ignored in favour of config.json, staying
   * silent when it resolves to src/main/components under the project, compared by canonical path.
   */
  private fun warnIfXmlDirectoryAlsoHasContent() {
    xmlDirectory.orNull?.asFile?.let { dir ->
      val defaultDir = projectDirectory.get().dir("src/main/components").asFile
      if (dir.canonicalPath == defaultDir.canonicalPath) return
      if (!dir.exists() || !dir.isDirectory) return
      val hasXmlFiles =
          dir.listFiles { file -> file.isFile && file.extension == "xml" }?.isNotEmpty() == true
      if (hasXmlFiles) {
        logger.warn(
            "spatial.components.xmlDirectory is explicitly set to '${dir.path}' but will be ignored " +
                "because scenes/config.json defines spatial.editor.customComponentXmlsPath.\n" +
                "Remove the xmlDirectory configuration to resolve this. " +
                "The spatial.components.xmlDirectory should be used for non-default component paths " +
                "when:\n" +
                "1. Meta Spatial Editor is not used in App project.\n" +
                "2. Android Libraries including Spatial SDK components.")
      }
    }
  }

  /**
   * True only when the file parses and its root element is ComponentSchema; any parse or I/O
   * failure yields false.
   */
  private fun isComponentSchemaXml(file: File): Boolean =
      try {
        val factory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val doc = factory.newDocumentBuilder().parse(file)
        doc.documentElement.tagName == "ComponentSchema"
      } catch (_: Exception) {
        false
      }

  /**
   * Yields null when the file can't be read or isn't valid JSON for ConfigJson, so the caller
   * treats the config as absent.
   */
  private fun parseConfigJson(file: File): ConfigJson? =
      try {
        Gson().fromJson(file.readText(), ConfigJson::class.java)
      } catch (_: Exception) {
        null
      }
}
