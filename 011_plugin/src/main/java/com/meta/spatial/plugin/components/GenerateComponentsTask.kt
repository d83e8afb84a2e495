/*
 * Gradle task that builds one merged components.json from two kinds of source: a components.json
 * entry inside each resolved .aar dependency whose name contains "meta-spatial-sdk", and the first
 * custom_components.json found under a list of search directories. Each source must be an object
 * with "components" and "enums" arrays. For each array the first entry seen for a given "name" is
 * kept and any later one is logged as a duplicate. Both merged arrays are sorted by name and
 * written, pretty-printed, into the configured output directory.
 */
package com.meta.spatial.plugin.components

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

@Suppress("LeakingThis")
abstract class GenerateComponentsTask : DefaultTask() {
    /**
     * Directories searched in list order for custom_components.json. Only the first match is read.
     */
    private val customComponentsPathLocations =
      mutableListOf(
          project.objects
              .directoryProperty()
              .convention(project.layout.buildDirectory.dir("generated/ksp/release")),
          project.objects
              .directoryProperty()
              .convention(project.layout.buildDirectory.dir("generated/ksp/main/resources")),
      )

    @get:Input
    @Suppress("unused")
    val outputDirectory: Property<String> = project.objects.property(String::class.java)

    @get:InputDirectory
    @Optional
    @Suppress("unused")
    val customComponentsPath: DirectoryProperty = project.objects.directoryProperty()

    @TaskAction
    fun taskAction() {
      if (!outputDirectory.isPresent) {
        throw RuntimeException("Please provide a output path for the components.json file")
      }
      logger.info("Generating components.json at ${outputDirectory.get()}")
      // Comes back as a hash set, so the order of AARs, and which AAR wins a duplicate name
      // between two AARs, is not fixed.
      val ccp = getClasspathFiles()

      val componentsLists = mutableListOf<JsonObject>()

      for (file in ccp) {
        if (file.name.contains("meta-spatial-sdk") && file.name.endsWith(".aar")) {
          val extractedComponent = extractComponentsJSON(file)
          if (extractedComponent != null) {
            componentsLists.add(extractedComponent)
          }
        }
      }

      if (customComponentsPath.isPresent) {
        // Index 0 makes the user path searched before the two default locations. It has to be
        // inserted before readCustomComponentsJSON runs.
        customComponentsPathLocations.add(0, customComponentsPath) // High priority
      }

      // The custom JSON is merged last, so a custom entry whose name already came from an AAR is
      // dropped with a warning.
      readCustomComponentsJSON()?.let { componentsLists.add(it) }

      val componentsArray = JsonArray()
      val componentsNameSet: MutableSet<String> = mutableSetOf()
      val enumsArray = JsonArray()
      val enumsNameSet: MutableSet<String> = mutableSetOf()

      for (component in componentsLists) {
        // A source without a "components" or "enums" array, or an entry without a string "name",
        // makes this throw and fails the task.
        for (c in component["components"].asJsonArray) {
          if (!componentsNameSet.contains(c.asJsonObject["name"].asString)) {
            componentsArray.add(c)
            componentsNameSet.add(c.asJsonObject["name"].asString)
          } else {
            logger.warn("Duplicated component ${c.asJsonObject["name"].asString}")
          }
        }
        for (e in component["enums"].asJsonArray) {
          if (!enumsNameSet.contains(e.asJsonObject["name"].asString)) {
            enumsArray.add(e)
            enumsNameSet.add(e.asJsonObject["name"].asString)
          } else {
            logger.warn("Duplicated enum ${e.asJsonObject["name"].asString}")
          }
        }
      }

      val gson = GsonBuilder().setPrettyPrinting().create()
      // For example, names ["b", "a"] come out as ["a", "b"]. sortedBy returns a list, which Gson
      // writes under its map key.
      val sortedComponentsArray = componentsArray.sortedBy { it.asJsonObject["name"].asString }
      val sortedEnumsArray = enumsArray.sortedBy { it.asJsonObject["name"].asString }
      val jsonMap =
          mutableMapOf("components" to sortedComponentsArray, "enums" to sortedEnumsArray)
      val json = gson.toJson(jsonMap)
      // The output directory is not created here, so it must already exist for the write to
      // succeed.
      File("${outputDirectory.get()}/components.json").writeText(json)
    }

    private fun getClasspathFiles(): Set<File> {
      val files = hashSetOf<File>()

      // Only resolvable configurations can give files. A configuration that fails to resolve is
      // logged at info level and skipped.
      project.configurations.filter { it.isCanBeResolved }.forEach { conf ->
        try {
          val fs = conf.files.filter { it.name.endsWith(".aar") && it.name.contains("meta-spatial-sdk") }
          if (fs.isNotEmpty()) {
            logger.info("Reading files from ${conf.name}")
            files.addAll(fs)
          }
        } catch (e: Exception) {
          logger.info("Error inspecting configuration", e)
        }
      }
      return files
    }

    private fun extractComponentsJSON(aarFile: File): JsonObject? {
      // Only an entry named exactly components.json at the archive root matches. Without it the
      // method returns null and the AAR adds nothing.
      ZipFile(aarFile.absolutePath).use { zipFile ->
        val componentsEntry =
            zipFile.entries().asSequence().find { it.name == "components.json" }

        if (componentsEntry != null) {
          val gson = Gson()
          zipFile.getInputStream(componentsEntry).use { inputStream ->
            return gson.fromJson(InputStreamReader(inputStream), JsonObject::class.java)
          }
        }
      }
      return null
    }

    private fun readCustomComponentsJSON(): JsonObject? {
      val gson = Gson()
      for(directory in customComponentsPathLocations) {
        if (directory.isPresent && directory.get().asFile.exists()) {
          val componentsFile = findCustomComponentsJSONFile(directory.get().asFile)

          if (componentsFile != null) {
            FileReader(componentsFile).use { reader ->
              return gson.fromJson(reader, JsonObject::class.java)
            }
          }
        }
      }
      return null
    }

    /**
     * Depth-first search: each listed entry is checked by name before the search goes into it.
     * Among several matches, the one found first depends on listFiles order. A null listing counts
     * as empty.
     */
    private fun findCustomComponentsJSONFile(rootDir: File): File? {
      if (rootDir.isFile) return null

      rootDir.listFiles()?.forEach { file ->
        if (file.name == "custom_components.json") {
          project.logger.warn("Found Custom Components at: ${file.path}")
          return file
        }

        if (file.isDirectory) {
          val foundOrNull = findCustomComponentsJSONFile(file)
          if (foundOrNull != null) {
            return foundOrNull
          }
        }
      }
      return null
    }
}
