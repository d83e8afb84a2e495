/*
 * Contract for compiling all shaders, given an NDK directory and an output directory.
 */
package com.meta.spatial.plugin.hotreload

import java.io.File

interface ShaderCompiler {
  fun compileAllShaders(ndkDirectory: File, outDirectory: File)
}
