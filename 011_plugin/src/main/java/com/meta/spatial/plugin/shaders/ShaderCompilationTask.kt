package com.meta.spatial.plugin.shaders

import com.meta.spatial.plugin.OperatingSystem
import java.io.File
import kotlin.io.bufferedReader
import kotlin.io.deleteRecursively
import kotlin.io.extension
import kotlin.io.readText
import kotlin.io.relativeTo
import kotlin.io.resolve
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.jetbrains.kotlin.util.capitalizeDecapitalize.toLowerCaseAsciiOnly

abstract class ShaderCompilationTask : DefaultTask() {

  /**
   * The NDK directory containing glslc.
   *
   * The location of the glslc binary will be derived from this folder.
   */
  @get:InputDirectory abstract val ndkDirectory: DirectoryProperty

  /** Directories containing shader includes from the Aether library. */
  @get:InputFiles abstract val aetherIncludesDirectories: ListProperty<Directory>

  /**
   * The directories containing the shaders that should be compiled. The output directory structure
   * within [outputDirectory] will replicate their structure (i.e. the assets each will be named
   * after their path relative to one of the source directories root).
   */
  @get:InputFiles abstract val shaderSourceDirectories: ListProperty<Directory>

  /**
   * The output directory where all of the .spv shader files will be placed. All of the shaders in
   * this folder and sub-folders will be removed and re-generated.
   */
  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  /**
   * Every shader gets all Aether include directories plus all source roots as include paths. A
   * glslc failure on any variant aborts the whole task.
   */
  @TaskAction
  fun taskAction() {
    // Grab the glslc file.
    val glslcFile = getGlslcFile()

    // Prepare the output directory.
    val outDirectory = outputDirectory.get().asFile.apply { deleteRecursively() }
    // The wipe above removes outputs of deleted shaders. mkdirs recreates the root even when no
    // shader is found.
    outDirectory.mkdirs()

    // Prepare the include flags;
    val includes = aetherIncludesDirectories.get() + shaderSourceDirectories.get()

    // For each target source directory (each directory is the root of its asset folder structure)
    shaderSourceDirectories.get().forEach { sourceDirectory ->
      val baseDirectory = sourceDirectory.asFile

      // Recursively search every file within the source directory
      sourceDirectory.asFileTree.forEach { sourceFile ->
        // Check if the file is actually a shader that should be compiled.
        val ext = sourceFile.extension.toLowerCaseAsciiOnly()
        // The extension check ignores case, so .VERT also compiles. Any other extension is
        // skipped.
        if (!(ext == VERT_EXT || ext == FRAG_EXT)) return@forEach

        // We want to have a structure within the shader output directory that matches the one
        // within its given input directory. The input directory will act as the root of the
        // fully-qualified assets names.
        val parentFile = sourceFile.parentFile
        // For example, root src/shaders and file src/shaders/ui/a.vert give outDirectory/ui/. Two
        // roots holding the same relative file write the same names, and the later root wins.
        val shaderOutDirectory =
            outDirectory.resolve(parentFile.relativeTo(baseDirectory)).apply { mkdirs() }

        // Do the compilation
        compileSourceFile(glslcFile, sourceFile, shaderOutDirectory, includes)
      }
    }
  }

  private fun compileSourceFile(
      glslc: File,
      sourceShader: File,
      outDirectory: File,
      includes: List<Directory>
  ) {
    val filename = sourceShader.name
    val flagsSet = if (sourceShader.extension.toLowerCaseAsciiOnly() == VERT_EXT) VERTEX_FLAGS else FRAGMENT_FLAGS
    flagsSet.forEach { flags ->
      val variantFilename = filename + flags.joinToString(separator = "") { FLAG_MAP.getValue(it) } + ".spv"
      compileVariant(glslc, sourceShader, outDirectory.resolve(variantFilename), includes, flags)
    }
  }

  private fun compileVariant(
      glslc: File,
      sourceShader: File,
      outFile: File,
      includes: List<Directory>,
      flags: List<String>
  ) {
    // Generate the glslc command.
    val argIncludes = includes.flatMap { listOf("-I", it.asFile.absolutePath) }
    // For example, RENDER_MULTIVIEW becomes -DRENDER_MULTIVIEW=1.
    val argFlags = flags.map { "-D$it=1" }
    val sourceFileArg = sourceShader.absolutePath
    val outFileArg = outFile.absolutePath
    runGlslcCommand(glslc, *argIncludes.toTypedArray(),
                    *argFlags.toTypedArray(),
                    sourceFileArg, "-o", outFileArg)
  }

  private fun runGlslcCommand(glslc: File, vararg commandList: String) {
    // This string is only for logging. Arguments go to the process separately, so paths with
    // spaces are not split.
    val shaderCommandString = "${glslc} ${commandList.joinToString(" ")}"
    logger.debug("Compiling shader with command: {}", shaderCommandString)
    val process =
        ProcessBuilder(glslc.absolutePath, *commandList)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()
    // Only stderr is reported. Stdout is never read.
    val output = process.errorStream.bufferedReader().readText()
    val exitCode = process.waitFor()
    if (exitCode != 0) {
      logger.error("Error Compiling shader with command $shaderCommandString.")
      logger.error("glslc error: $output")
      throw RuntimeException("Error Compiling shader with command $shaderCommandString. Error: $output")
    }
  }

  private fun getGlslcFile(): File {
    // Grab a reference to the binary.
    val shaderToolDirectory = ndkDirectory.get().dir(SHADER_TOOLS_DIRECTORY).asFile
    // Retrieve the necessary subfolder.
    val osSpecificDirectory =
        when (OperatingSystem.current) {
          // Uses windows-x86_64 when that folder exists, otherwise falls back to windows.
          OperatingSystem.WINDOWS -> shaderToolDirectory.resolve("windows-x86_64").let { w64 -> if (w64.isDirectory) w64 else shaderToolDirectory.resolve("windows") }
          OperatingSystem.MACOS -> shaderToolDirectory.resolve("darwin-x86_64")
          OperatingSystem.LINUX -> shaderToolDirectory.resolve("linux-x86_64")
        }
    val glslcExecutable =
        StringBuilder(GLSLC_EXECUTABLE_NAME)
            .also { sb ->
              if (OperatingSystem.current == OperatingSystem.WINDOWS) {
                sb.append(".exe")
              }
            }
            .toString()
    // This runs before the output directory is wiped, so a missing glslc leaves earlier outputs in
    // place.
    return osSpecificDirectory.resolve(glslcExecutable).apply {
      if (!exists()) {
        throw RuntimeException(
            "glslc file ($this) could not be found. Make sure the NDK is properly installed.")
      }
    }
  }

  companion object {

    const val SHADER_TOOLS_DIRECTORY = "shader-tools"

    const val GLSLC_EXECUTABLE_NAME = "glslc"

    const val VERT_EXT = "vert"
    const val FRAG_EXT = "frag"

    /**
     * An empty suffix means the flag does not change the file name.
     */
    val FLAG_MAP =
        mapOf(
            "SHADER_VS" to "",
            "SHADER_FS" to "",
            "VERTEX_FORMAT_COMPACT_BATCH" to "",
            "VERTEX_FORMAT_SKINNED" to ".skin",
            "VERTEX_FORMAT_TWOUV" to ".2uv",
            "VERTEX_FORMAT_TWOUV_TANGENT" to ".tangent",
            "RENDER_MULTIVIEW" to ".mv")

    /**
     * Each .vert file yields these 8 variants.
     */
    val VERTEX_FLAGS =
        listOf(
            listOf("SHADER_VS", "VERTEX_FORMAT_COMPACT_BATCH"),
            listOf("SHADER_VS", "VERTEX_FORMAT_COMPACT_BATCH", "RENDER_MULTIVIEW"),
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV"),
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV", "RENDER_MULTIVIEW"),
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV_TANGENT"),
            listOf("SHADER_VS", "VERTEX_FORMAT_TWOUV_TANGENT", "RENDER_MULTIVIEW"),
            listOf("SHADER_VS", "VERTEX_FORMAT_SKINNED"),
            listOf("SHADER_VS", "VERTEX_FORMAT_SKINNED", "RENDER_MULTIVIEW"))

    /**
     * Each .frag file yields these 4 variants.
     */
    val FRAGMENT_FLAGS =
        listOf(
            listOf("SHADER_FS", "VERTEX_FORMAT_COMPACT_BATCH"),
            listOf("SHADER_FS", "VERTEX_FORMAT_COMPACT_BATCH", "RENDER_MULTIVIEW"),
            listOf("SHADER_FS", "VERTEX_FORMAT_TWOUV_TANGENT"),
            listOf("SHADER_FS", "VERTEX_FORMAT_TWOUV_TANGENT", "RENDER_MULTIVIEW"))
  }
}
