/*
 * Four-level logging sink for compilation output; the stdout version in Main drops debug messages.
 */
package com.meta.spatial.plugin.shadercompilation

interface ShaderLogger {
  fun lifecycle(message: String)

  fun debug(message: String)

  fun warn(message: String)

  fun error(message: String)
}
