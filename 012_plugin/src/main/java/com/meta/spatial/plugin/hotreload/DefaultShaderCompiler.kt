package com.meta.spatial.plugin.hotreload

import com.meta.spatial.plugin.OperatingSystem
import com.meta.spatial.plugin.shaders.ShaderCompilation
import java.io.File
import org.gradle.api.file.Directory
import org.gradle.api.logging.Logger

/**
 * [ShaderCompiler] that delegates to [ShaderCompilation.compileAllShaders]. Holds the include
 * directories, shader source directories and platform, so callers only supply the NDK location and
 * output directory at compile time.
 */
class DefaultShaderCompiler(
    private val systemIncludes: List<Directory>,
    private val shaderSourceDirectories: List<Directory>,
    private val logger: Logger,
    private val os: OperatingSystem,
) : ShaderCompiler {

  override fun compileAllShaders(ndkDirectory: File, outDirectory: File) {
    // Both `ndkDirectory` and `outDirectory` are `File`, so swapping them would still compile. The
    // argument order must match `ShaderCompilation`'s parameters.
    ShaderCompilation.compileAllShaders(
        ndkDirectory,
        systemIncludes,
        shaderSourceDirectories,
        outDirectory,
        logger,
        os,
    )
  }
}
