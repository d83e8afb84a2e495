/*
 * Compiles GLSL vertex and fragment shaders to SPIR-V by running the NDK's glslc once per
 * configured flag combination, and can deflate each output behind a four-byte "comp" prefix. A
 * caller loads a ShaderConfig, finds glslc with getGlslcFile, then calls compileFiles, or
 * compileSourceFile for a single file. compileFiles gathers sources and plans one task per output
 * variant. It compiles them on a fixed thread pool and writes the results in planned order. With
 * dedupe on, it writes each distinct output once and records duplicates in a little-endian binary
 * manifest, which can also merge redirects read from an SDK manifest.
 */
package com.meta.spatial.plugin.shadercompilation

import com.google.gson.Gson
import com.meta.spatial.plugin.OperatingSystem
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.zip.Deflater

object ShaderCompilation {
  const val SHADER_TOOLS_DIRECTORY = "shader-tools"
  const val GLSLC_EXECUTABLE_NAME = "glslc"
  const val VERT_EXT = "vert"
  const val FRAG_EXT = "frag"
  const val MANIFEST_FILENAME = "shader_manifest.bin"
  /**
   * Written and checked as a little-endian 32-bit integer at the start of the binary manifest;
   * readBinaryManifest skips any file whose first word differs.
   */
  const val MANIFEST_MAGIC = 0x53484D46
  /**
   * readBinaryManifest ignores manifests carrying any other version, so the reader and writer must
   * agree on this value.
   */
  const val MANIFEST_VERSION = 2

  /**
   * Upper bound on concurrent glslc processes in compileFiles.
   */
  private const val MAX_WORKERS = 8

  /**
   * Maps the optimizationLevel argument to glslc options; compileToBytes falls back to the
   * "performance" entry for any unknown name.
   */
  internal val OPTIMIZATION_LEVELS: Map<String, List<String>> =
      mapOf(
          "none" to emptyList<String>(),
          "size" to listOf("-Os"),
          "performance" to listOf("-O"),
      )

  /**
   * Reads the file as UTF-8 and lets Gson map the JSON fields onto ShaderConfig; I/O and parse
   * errors propagate to the caller.
   */
  fun loadConfigFromFile(path: File): ShaderConfig {
    FileInputStream(path).use {
      InputStreamReader(it, Charsets.UTF_8).use {
        return Gson().fromJson(it, ShaderConfig::class.java)
      }
    }
  }

  /**
   * Looks up shader_config.json at the classpath root. The return inside use exits the function,
   * so the elvis branch runs only when the resource is absent. The reader uses the platform
   * default charset, unlike loadConfigFromFile.
   */
  fun loadConfigFromClasspath(): ShaderConfig {
    ShaderCompilation::class.java.getResourceAsStream("/shader_config.json")?.use {
      InputStreamReader(it).use {
        return Gson().fromJson(it, ShaderConfig::class.java)
      }
    }
        ?: throw IllegalStateException("shader_config.json not found in plugin resources")
  }

  /**
   * Resolves glslc under the NDK's shader-tools directory in a host-specific subfolder, adding
   * .exe on Windows, and throws if the resulting file does not exist.
   */
  fun getGlslcFile(ndkDirectory: File, os: OperatingSystem): File {
    val shaderToolDirectory = ndkDirectory.resolve(SHADER_TOOLS_DIRECTORY)
    val osSpecificDirectory: File =
        when (os) {
          OperatingSystem.WINDOWS -> {
            // Prefer windows-x86_64; fall back to windows
            val win64 = shaderToolDirectory.resolve("windows-x86_64")
            if (win64.isDirectory) win64 else shaderToolDirectory.resolve("windows")
          }
          OperatingSystem.MACOS -> shaderToolDirectory.resolve("darwin-x86_64")
          OperatingSystem.LINUX -> shaderToolDirectory.resolve("linux-x86_64")
        }
    val glslcExecutable =
        GLSLC_EXECUTABLE_NAME +
            when (os) {
              OperatingSystem.WINDOWS -> ".exe"
              else -> ""
            }
    val glslcFile = osSpecificDirectory.resolve(glslcExecutable)
    if (!glslcFile.exists()) {
      throw RuntimeException(
          "glslc file ($glslcFile) could not be found. Make sure the NDK is properly installed.")
    }
    return glslcFile
  }

  /**
   * Deflates the whole SPIR-V buffer at best compression in zlib format and prepends the ASCII
   * bytes "comp", so the result is always 4 bytes longer than the compressed stream. The loop
   * drains the deflater 4 KB at a time until it reports finished, and end() releases its native
   * memory.
   */
  internal fun compressSpirv(data: ByteArray): ByteArray {
    val deflater = Deflater(Deflater.BEST_COMPRESSION)
    deflater.setInput(data)
    deflater.finish()
    val out = ByteArrayOutputStream(data.size)
    val buf = ByteArray(4096)
    while (!deflater.finished()) {
      val n = deflater.deflate(buf)
      out.write(buf, 0, n)
    }
    deflater.end()

    // Build result with compression identifier prefix
    val result = ByteArrayOutputStream(out.size() + 4)
    result.write("comp".toByteArray(Charsets.US_ASCII))
    result.write(out.toByteArray())
    return result.toByteArray()
  }

  /**
   * Hashes the bytes with SHA-256 and keeps the first 16 of the 32 digest bytes, giving a
   * 32-character lowercase hex key used only for dedupe lookups.
   */
  private fun computeFileHash(data: ByteArray): String {
    val hash = MessageDigest.getInstance("SHA-256").digest(data)
    return hash.take(16).joinToString("") { "%02x".format(it) }
  }

  /**
   * Compiles one shader into every variant its extension selects: .vert uses vertex_flags and any
   * other extension uses fragment_flags. Output goes directly into outDirectory without mirroring
   * subfolders, and includeDirs are passed through unchanged. Variants compile one after another
   * and no manifest is written.
   */
  fun compileSourceFile(
      glslc: File,
      sourceShader: File,
      outDirectory: File,
      includeDirs: List<File>,
      logger: ShaderLogger,
      config: ShaderConfig,
      additionalFlags: List<String> = listOf(),
      excludeRegexes: List<String> = listOf(),
      optimizationLevel: String = "performance",
      compress: Boolean = true,
  ) {
    val filename = sourceShader.name
    val ext = sourceShader.extension.lowercase()
    val flagsSet =
        when (ext) {
          VERT_EXT -> config.vertex_flags
          else -> config.fragment_flags
        }
    // Each element of the flag set is one variant. Additional flags are appended only if they are
    // keys of flag_map, so unknown ones are dropped without a message.
    for (flags in flagsSet) {
      val allFlags =
          when {
            additionalFlags.isEmpty() -> flags
            else ->
                flags +
                    additionalFlags
                        .map { flag ->
                          when {
                            config.flag_map.containsKey(flag) -> flag
                            else -> null
                          }
                        }
                        .filterNotNull()
          }
      // The output name is the source name plus each flag's flag_map suffix in order. For example,
      // lit.frag with flags A,B mapped to _a,_b gives lit.frag_a_b.spv. getValue throws if a
      // configured base flag has no flag_map entry.
      val outFilename = filename + allFlags.joinToString("") { config.flag_map.getValue(it) } + ".spv"
      val outFile = outDirectory.resolve(outFilename)
      // Patterns are tested against the output path with contains, so any substring match skips
      // this variant.
      val shouldCompile = !excludeRegexes.any { path -> outFile.path.contains(path.toRegex()) }
      if (shouldCompile) {
        val spirvData = compileToBytes(glslc, sourceShader, includeDirs, allFlags, logger, optimizationLevel)
        val outputData = if (compress) compressSpirv(spirvData) else spirvData
        outFile.writeBytes(outputData)
      }
    }
  }

  fun compileFiles(
      glslc: File,
      srcDirs: List<File>,
      includeDirs: List<File>,
      outDir: File,
      logger: ShaderLogger,
      config: ShaderConfig,
      additionalFlags: List<String> = listOf(),
      excludeRegexes: List<String> = listOf(),
      optimizationLevel: String = "performance",
      compress: Boolean = true,
      dedupe: Boolean = false,
      sdkManifestFile: File? = null,
  ) {
    // Use canonical path consistently throughout compilation
    val canonicalOutDir = outDir.canonicalFile

    // Source directories and include directories together form the include path
    val allIncludeDirs = (srcDirs.map { if (it.isDirectory) it else it.parentFile } +
            includeDirs.map { if (it.isDirectory) it else it.parentFile }).distinct()

    // First, collect all shader files
    val shaderFiles = mutableListOf<Pair<File, File>>() // (srcDir, sourceFile)
    // Only directory entries of srcDirs are scanned. Plain files listed in srcDirs add their
    // parent to the include path but are not compiled. Extensions match case-insensitively, and a
    // source path matching any exclude pattern drops all of its variants.
    for (src in srcDirs) {
      if (src.isDirectory) {
        src.walkTopDown()
            .filter {
              val ext = it.extension.lowercase()
              val include = (ext == VERT_EXT || ext == FRAG_EXT)
              include &&
                  !excludeRegexes.any { pattern -> it.path.contains(pattern.toRegex()) }
            }
            .forEach { shaderFiles.add(src to it) }
      }
    }

    // Sort so files with "error." prefix come first, then by path
    shaderFiles.sortWith(
        compareBy(
            { !it.second.name.lowercase().startsWith("error.") },
            { it.second.absolutePath }
        )
    )

    // Build output directory and compile tasks
    data class CompileTask(val sourceShader: File, val outFile: File, val flags: List<String>)

    // Tasks are planned on this thread before any compile starts and keep the sorted source order.
    // With dedupe, the first task in this order that yields a given output keeps the real file.
    val compileTasks = mutableListOf<CompileTask>()
    for ((srcDir, sourceFile) in shaderFiles) {
      // Mirrors the source's subdirectory under the output root; for example,
      // shaders/post/blur.frag scanned from shaders goes to <out>/post/. The directory is created
      // here, before the parallel compiles.
      val outShaderDir = canonicalOutDir.resolve(sourceFile.parentFile.relativeTo(srcDir))
      outShaderDir.mkdirs()

      val ext = sourceFile.extension.lowercase()
      val flagsSet = if (ext == VERT_EXT) config.vertex_flags else config.fragment_flags

      for (flags in flagsSet) {
        // Uses the same variant rules as compileSourceFile: unknown additional flags are dropped,
        // and the file name gets one flag_map suffix per flag.
        val allFlags =
            if (additionalFlags.isEmpty()) flags
            else flags + additionalFlags.filter { it in config.flag_map }

        val outFilename =
            sourceFile.name +
                allFlags.joinToString("") { config.flag_map.getValue(it) } +
                ".spv"
        val outFile = outShaderDir.resolve(outFilename)
        val shouldCompile = !excludeRegexes.any { path -> outFile.path.contains(path.toRegex()) }
        if (shouldCompile) {
          compileTasks.add(CompileTask(sourceFile, outFile, allFlags))
        }
      }
    }

    // Parallel compile using thread pool
    val executor = Executors.newFixedThreadPool(MAX_WORKERS)
    try {
      // Each task runs glslc into its own temp file, so tasks share only the read-only inputs and
      // the logger. The futures list keeps the task order.
      val futures =
          compileTasks.map { task ->
            executor.submit(Callable {
              compileToBytes(glslc, task.sourceShader, allIncludeDirs, task.flags, logger, optimizationLevel)
            })
          }

      // Hash tracking for deduplication
      val contentHashToUniqueFile = mutableMapOf<String, String>()
      val shaderManifest = mutableMapOf<String, String>()

      // Collect results, compress, and write files sequentially (file I/O in order)
      for ((i, future) in futures.withIndex()) {
        // get() blocks until that task finishes and rethrows a glslc failure wrapped in
        // ExecutionException, which ends the loop. Files already written stay on disk. The finally
        // block's shutdown refuses new work but lets submitted compiles run to completion.
        val spirvData = future.get()
        val task = compileTasks[i]
        val outputData = if (compress) compressSpirv(spirvData) else spirvData
        // Canonical paths are the manifest keys, so writeShaderManifest can make them relative to
        // canonicalOutDir.
        val outPath = task.outFile.getCanonicalPath()

        if (dedupe) {
          // The hash covers the bytes actually written, which are the compressed ones when
          // compress is on. A later variant with the same hash is not written and maps to the
          // first file's path.
          val contentHash = computeFileHash(outputData)
          if (contentHash in contentHashToUniqueFile) {
            // Duplicate found, write to manifest only
            shaderManifest[outPath] = contentHashToUniqueFile[contentHash]!!
          } else {
            // Unique content, write file and record
            task.outFile.parentFile.mkdirs()
            task.outFile.writeBytes(outputData)
            contentHashToUniqueFile[contentHash] = outPath
            // Unique entries map to themselves, which writeShaderManifest counts as unique and
            // leaves out of the redirect list.
            shaderManifest[outPath] = outPath
          }
        } else {
          task.outFile.parentFile.mkdirs()
          task.outFile.writeBytes(outputData)
        }
      }

      // Write manifest only when deduplicating
      if (dedupe) {
        // Reached only after every future has succeeded, so the manifest covers the full set of
        // variants.
        writeShaderManifest(canonicalOutDir, shaderManifest, logger, sdkManifestFile)
      }
    } finally {
      executor.shutdown()
    }
  }

  /**
   * Runs glslc once for a single variant and returns the SPIR-V bytes. Arguments are ordered as
   * optimization, then -I per include dir, -D per flag, then the input and -o temp file. For
   * example, flags [FOG] at the default level give glslc -O -I <dir> -DFOG=1 <src> -o <tmp>.
   */
  private fun compileToBytes(
      glslc: File,
      sourceShader: File,
      includeDirs: List<File>,
      flags: List<String>,
      logger: ShaderLogger,
      optimizationLevel: String,
  ): ByteArray {
    // Use temporary file for glslc output, then read bytes
    val tempFile = File.createTempFile("shader_", ".spv")
    // A fresh temp file per call keeps concurrent compiles from sharing an output path. The
    // finally block deletes it whether glslc succeeds or throws.
    try {
      val argOptimization =
          OPTIMIZATION_LEVELS.getOrDefault(
              optimizationLevel,
              OPTIMIZATION_LEVELS.getValue("performance"),
          )
      val argIncludes = includeDirs.flatMap { listOf("-I", it.absolutePath) }
      val argFlags = flags.map { "-D$it=1" }
      val cmd =
          listOf(glslc.absolutePath) +
              argOptimization +
              argIncludes +
              argFlags +
              listOf(sourceShader.absolutePath, "-o", tempFile.absolutePath)

      logger.debug("Compiling shader with command: ${cmd.joinToString(" ")}")
      val process =
          ProcessBuilder(cmd)
              .redirectOutput(ProcessBuilder.Redirect.PIPE)
              .redirectErrorStream(true)
              .start()
      // stderr is merged into stdout and read fully before waiting, so the pipe never fills.
      val log = process.inputStream.bufferedReader().readText()
      val exitCode = process.waitFor()
      // A non-zero exit logs the command and the merged glslc output, then throws, which stops
      // compileFiles at that task's get().
      if (exitCode != 0) {
        // The shader failed to compile, so report the collected glslc output
        val cmdString = cmd.joinToString(" ")
        logger.error("Error Compiling shader with command $cmdString.")
        logger.error("glslc error: $log")
        throw RuntimeException("Error Compiling shader with command $cmdString. Error: $log")
      }
      return tempFile.readBytes()
    } finally {
      tempFile.delete()
    }
  }

  /**
   * Read SDK shader manifest from binary format (v2). Returns list of (originalPath, uniquePath)
   * redirect entries.
   *
   * Binary format:
   * [Magic: UInt32] - 0x53484D46
   * [Version: UInt32] - 2
   * [RedirectCount: UInt32] - Number of redirect entries
   * For each redirect:
   *   [KeyLen: UInt32] [Key: UTF-8] - Original path
   *   [ValLen: UInt32] [Value: UTF-8] - Redirect path (unique file)
   */
  private fun readBinaryManifest(file: File, logger: ShaderLogger): List<Pair<String, String>> {
    val redirects = mutableListOf<Pair<String, String>>()
    try {
      val bytes = file.readBytes()
      val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

      // The header needs 12 bytes: magic, version and count. Shorter files yield an empty list
      // rather than an error.
      if (buffer.remaining() < 12) {
        logger.warn("SDK shader manifest too small, skipping")
        return redirects
      }

      val magic = buffer.int
      if (magic != MANIFEST_MAGIC) {
        logger.warn(
            "SDK shader manifest has wrong magic: 0x${"%08x".format(magic)}, expected 0x${"%08x".format(MANIFEST_MAGIC)}. Skipping.")
        return redirects
      }

      val version = buffer.int
      if (version != MANIFEST_VERSION) {
        logger.warn("SDK shader manifest version $version != expected $MANIFEST_VERSION. Skipping.")
        return redirects
      }

      // The count serves only as an upper bound. Each entry checks the remaining bytes before
      // reading, and a truncated entry ends the loop while keeping the pairs already read.
      val redirectCount = buffer.int

      for (i in 0 until redirectCount) {
        if (buffer.remaining() < 4) break
        val keyLen = buffer.int
        if (buffer.remaining() < keyLen) break
        val keyBytes = ByteArray(keyLen)
        buffer.get(keyBytes)
        val key = String(keyBytes, Charsets.UTF_8)

        if (buffer.remaining() < 4) break
        val valLen = buffer.int
        if (buffer.remaining() < valLen) break
        val valBytes = ByteArray(valLen)
        buffer.get(valBytes)
        val value = String(valBytes, Charsets.UTF_8)

        redirects.add(key to value)
      }
    } catch (e: Exception) {
      logger.warn("Failed to read SDK shader manifest: ${e.message}")
    }
    return redirects
  }

  private fun writeShaderManifest(
      outDirectory: File,
      shaderManifest: Map<String, String>, // canonicalPath -> canonicalUniquePath
      logger: ShaderLogger,
      sdkManifestFile: File? = null,
  ) {
    // Worked example: {a.spv->a.spv, b.spv->a.spv} gives 2 total, 1 unique, 1 duplicate removed
    // and one redirect, b.spv -> a.spv.
    val totalShaders = shaderManifest.size
    val uniqueShaders = shaderManifest.values.distinct().size
    val duplicatesRemoved = totalShaders - uniqueShaders

    // Build redirect mappings: original relative path -> unique relative path
    // Only include actual duplicates (where original != unique)
    val appRedirectMappings =
        shaderManifest
            .filter { (original, unique) -> original != unique }
            .map { (original, unique) ->
              val originalRel = File(original).relativeTo(outDirectory).path
              // Paths are stored relative to the output root using File.path, so separators follow
              // the host platform.
              val uniqueRel = File(unique).relativeTo(outDirectory).path
              originalRel to uniqueRel
            }
            .sortedBy { it.first }

    // Read SDK shader manifest if configured
    val sdkRedirectMappings =
        if (sdkManifestFile != null && sdkManifestFile.exists()) {
          val sdkRedirects = readBinaryManifest(sdkManifestFile, logger)
          logger.lifecycle("Merging ${sdkRedirects.size} SDK shader manifest redirect entries")
          sdkRedirects
        } else {
          emptyList()
        }

    // Merge: app redirects override SDK redirects (check overlap by original path)
    val appOriginalPaths = appRedirectMappings.map { it.first }.toSet()
    // When the app and the SDK both redirect the same original path, the app entry wins. The
    // merged list is sorted by original path, so the written order is deterministic.
    val mergedRedirectMappings =
        (sdkRedirectMappings.filter { it.first !in appOriginalPaths } + appRedirectMappings)
            .sortedBy { it.first }

    // The file is rewritten on every dedupe build, with a header count of 0 when no redirects
    // exist.
    val manifestFile = outDirectory.resolve(MANIFEST_FILENAME)

    // Write binary format manifest
    DataOutputStream(FileOutputStream(manifestFile)).use { dos ->
      val intBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)

      // DataOutputStream.writeInt would write big-endian, so integers go through a reused
      // little-endian buffer to match readBinaryManifest. clear() resets the buffer's position
      // before each put.
      fun writeUInt32(value: Int) {
        intBuf.clear()
        intBuf.putInt(value)
        dos.write(intBuf.array())
      }

      // Strings are written as a byte-length prefix followed by the raw UTF-8 bytes, the layout
      // readBinaryManifest parses.
      fun writeString(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeUInt32(bytes.size)
        dos.write(bytes)
      }

      // Header
      writeUInt32(MANIFEST_MAGIC)
      writeUInt32(MANIFEST_VERSION)
      writeUInt32(mergedRedirectMappings.size)

      // Redirect section
      for ((originalPath, uniquePath) in mergedRedirectMappings) {
        writeString(originalPath)
        writeString(uniquePath)
      }
    }

    val totalRedirects = mergedRedirectMappings.size
    // The SDK count is the number of entries read before app entries override any of them, so the
    // app and SDK counts can add up to more than totalRedirects.
    logger.lifecycle(
        "Shader manifest written: $totalShaders variants, $uniqueShaders unique files, $duplicatesRemoved duplicates removed, $totalRedirects redirect entries (${appRedirectMappings.size} app + ${sdkRedirectMappings.size} SDK)")
  }
}
