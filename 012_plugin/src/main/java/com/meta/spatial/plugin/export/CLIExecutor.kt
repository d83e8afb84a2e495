/*
 * Runs an editor CLI process, streaming its standard output to the Gradle log line by line while
 * collecting its standard error in full.
 */
package com.meta.spatial.plugin.export

import java.io.File
import org.gradle.api.logging.Logger

/** Runs one editor CLI command; returns its exit code and its error output. */
interface ICLIExecutor {
  fun execute(cli: File, command: List<String>): Pair<Int, String>
}

class CLIExecutor(private val logger: Logger) : ICLIExecutor {
  override fun execute(cli: File, command: List<String>): Pair<Int, String> {
    logger.info("Running ${cli.name}: ${command.joinToString(" ")}")
    val process = ProcessBuilder(command).start()
    var error = ""
    // Stderr is drained on its own thread so a full error pipe cannot stall the process while
    // stdout is read; join waits for it before returning.
    val errorReader = Thread { error = process.errorStream.bufferedReader().readText() }
    errorReader.start()
    process.inputStream.bufferedReader().forEachLine { logger.lifecycle(it) }
    errorReader.join()
    return process.waitFor() to error
  }
}
