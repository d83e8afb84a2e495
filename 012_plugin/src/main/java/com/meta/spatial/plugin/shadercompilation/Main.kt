package com.meta.spatial.plugin.shadercompilation

import java.io.File

/**
 * Standalone entry point for running shader compilation outside Gradle.
 *
 * Usage:
 *   --config <path> --glslc <path> --out <dir> \
 *     --srcs <src1> <src2> ... --includes <dir1> <dir2> ... \
 *     [--flags <flag1> <flag2> ...] [--exclude-regexes <regex1> <regex2> ...] \
 *     [--hsr] [--dedupe] [--optimization <level>]
 */
fun main(args: Array<String>) {
  val arguments = parseArgs(args)

  val configFile = File(arguments.getValue("config"))
  val config = ShaderCompilation.loadConfigFromFile(configFile)

  val glslcFile = File(arguments.getValue("glslc"))
  val outDir = File(arguments.getValue("out"))
  // Values after --srcs arrive joined with \0 by parseArgs and are split back here. A missing
  // --srcs makes getValue throw.
  val srcFiles = arguments.getValue("srcs").split("\u0000").map(::File)
  // An empty value means the option was absent or given bare. Splitting it would yield one empty
  // path, hence the check.
  val includeDirs =
      arguments.getOrDefault("includes", "").let { if (it.isEmpty()) emptyList() else it.split("\u0000") }.map(::File)
  val explicitFlags =
      arguments.getOrDefault("flags", "").let { if (it.isEmpty()) emptyList() else it.split("\u0000") }
  val hsrFlags = if (arguments.containsKey("hsr")) config.hsr_flags else emptyList()
  // Explicit flags come first, and distinct keeps the first occurrence, so an HSR flag also given
  // explicitly is passed only once.
  val flags = (explicitFlags + hsrFlags).distinct()
  val excludeRegexes =
      arguments.getOrDefault("exclude-regexes", "").let { if (it.isEmpty()) emptyList() else it.split("\u0000") }
  val optimizationArg = arguments.getOrDefault("optimization", "performance")
  val removeDuplicates = arguments.containsKey("dedupe")

  ShaderCompilation.compileFiles(
      glslcFile,
      srcFiles,
      includeDirs,
      outDir,
      stdoutLogger,
      config,
      flags,
      excludeRegexes,
      optimizationArg,
      compress = true,
      removeDuplicates)
}

private fun parseArgs(args: Array<String>): Map<String, String> {
  val result = mutableMapOf<String, String>()
  var i = 0
  while (i < args.size) {
    val arg = args[i]
    // Any token starting with "--" begins a new key, so a value with that prefix cannot be passed
    // after --flags.
    if (!arg.startsWith("--")) {
      throw IllegalArgumentException("Unexpected positional argument: $arg")
    }
    val key = arg.removePrefix("--")
    // Collect all following non-flag values as a multi-value arg, joined with \0.
    // Boolean flags (--hsr, --dedupe) have no value and end up mapped to "".
    if (i + 1 < args.size && !args[i + 1].startsWith("--")) {
      val values = mutableListOf<String>()
      i++
      while (i < args.size && !args[i].startsWith("--")) {
        values.add(args[i])
        i++
      }
      // A repeated key replaces its earlier values rather than adding to them.
      result[key] = values.joinToString("\u0000")
    } else {
      result[key] = ""
      i++
    }
  }
  return result
}

private val stdoutLogger =
    object : ShaderLogger {
      override fun lifecycle(message: String) {
        println(message)
      }

      override fun debug(message: String) {}

      override fun warn(message: String) {
        System.err.println("WARNING: $message")
      }

      override fun error(message: String) {
        System.err.println("ERROR: $message")
      }
    }
