/*
 * Bridges the Gradle plugin to the shared shader compilation library. Each compile entry point
 * resolves the glslc executable from the NDK directory for the given operating system and converts
 * Gradle Directory values to plain files. It also wraps the Gradle logger and forwards everything
 * together with the config and its flag list. The config is read from the classpath once, on first
 * use, and the flag getters read through to it on every access.
 */
package com.meta.spatial.plugin.shaders

import com.meta.spatial.plugin.OperatingSystem
import com.meta.spatial.plugin.shadercompilation.ShaderCompilation as ShaderCompilationUtils
import com.meta.spatial.plugin.shadercompilation.ShaderConfig
import com.meta.spatial.plugin.shadercompilation.ShaderLogger
import java.io.File
import org.gradle.api.file.Directory
import org.gradle.api.logging.Logger

/** Gradle build plugin interface to shader compilation library. */
object ShaderCompilation {
  const val SHADER_TOOLS_DIRECTORY = "shader-tools"
  const val GLSLC_EXECUTABLE_NAME = "glslc"
  const val VERT_EXT = "vert"
  const val FRAG_EXT = "frag"
  const val MANIFEST_FILENAME = "shader_manifest.bin"

  const val MANIFEST_MAGIC = 0x53484D46
  const val MANIFEST_VERSION = 2

  /**
   * Loaded when a flag getter or compile call first touches it, then reused; a failure to load
   * surfaces at that call.
   */
  private val config: ShaderConfig by lazy { ShaderCompilationUtils.loadConfigFromClasspath() }

  val ADDITIONAL_FLAGS: List<String>
    get() = config.hsr_flags

  val FLAG_MAP: Map<String, String>
    get() = config.flag_map

  val VERTEX_FLAGS: List<List<String>>
    get() = config.vertex_flags

  val FRAGMENT_FLAGS: List<List<String>>
    get() = config.fragment_flags

  /** Adapt a Gradle [org.gradle.api.logging.Logger] to the [ShaderLogger] interface. */
  private fun Logger.toShaderLogger(): ShaderLogger {
    // Captured under its own name because inside the object expression below, this refers to the
    // anonymous ShaderLogger, not the Gradle logger.
    val gradleLogger = this
    return object : ShaderLogger {
      override fun lifecycle(message: String) = gradleLogger.lifecycle(message)

      override fun debug(message: String) = gradleLogger.debug(message)

      override fun warn(message: String) = gradleLogger.warn(message)

      override fun error(message: String) = gradleLogger.error(message)
    }
  }

  private fun getGlslcFile(ndkDirectory: File, os: OperatingSystem): File {
    return ShaderCompilationUtils.getGlslcFile(ndkDirectory, os)
  }

  /**
   * Compiles one shader file. The include directories are only search paths and keep their order.
   */
  fun compileSourceFile(
      ndkDirectory: File,
      sourceShader: File,
      outDirectory: File,
      includes: List<Directory>,
      logger: Logger,
      os: OperatingSystem,
  ) {
    ShaderCompilationUtils.compileSourceFile(
        getGlslcFile(ndkDirectory, os),
        sourceShader,
        outDirectory,
        includes.map { it.asFile },
        logger.toShaderLogger(),
        config,
        ADDITIONAL_FLAGS,
    )
  }

  fun compileAllShaders(
      ndkDirectory: File,
      systemIncludes: List<Directory>,
      appShaderDirectories: List<Directory>,
      outDirectory: File,
      logger: Logger,
      os: OperatingSystem,
      sdkManifestFile: File? = null,
  ) {
    // Sources come only from the app shader directories. The include path is the system includes
    // followed by the app directories, so app shaders can include each other. This overload turns
    // on dedupe and forwards the optional manifest.
    ShaderCompilationUtils.compileFiles(
        getGlslcFile(ndkDirectory, os),
        appShaderDirectories.map { it.asFile },
        (systemIncludes + appShaderDirectories).map { it.asFile },
        outDirectory,
        logger.toShaderLogger(),
        config,
        ADDITIONAL_FLAGS,
        dedupe = true,
        sdkManifestFile = sdkManifestFile,
    )
  }

  /**
   * A call with exactly six arguments resolves here, since Kotlin prefers the overload needing no
   * default values. The one above is reached only when sdkManifestFile is given.
   */
  fun compileAllShaders(
      ndkDirectory: File,
      systemIncludes: List<Directory>,
      appShaderDirectories: List<Directory>,
      outDirectory: File,
      logger: Logger,
      os: OperatingSystem,
  ) {
    // Unlike the overload above, this asks for optimization level none and leaves dedupe and the
    // manifest at the library's defaults.
    ShaderCompilationUtils.compileFiles(
        getGlslcFile(ndkDirectory, os),
        appShaderDirectories.map { it.asFile },
        (systemIncludes + appShaderDirectories).map { it.asFile },
        outDirectory,
        logger.toShaderLogger(),
        config,
        ADDITIONAL_FLAGS,
        optimizationLevel = "none",
    )
  }
}
