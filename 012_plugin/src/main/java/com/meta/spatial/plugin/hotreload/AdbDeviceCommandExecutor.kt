package com.meta.spatial.plugin.hotreload

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Path

/**
 * [DeviceCommandExecutor] that runs every method as an `adb` command.
 *
 * @param output sink for the executed command lines and their captured output; defaults to
 *   [println].
 */
class AdbDeviceCommandExecutor(private val output: (String) -> Unit = ::println) :
    DeviceCommandExecutor {

  override fun launchApp(packageName: String, mainActivity: String) {
    executeCommand(listOf("adb", "shell", "am", "start", "-n", "$packageName/$mainActivity"))
  }

  override fun pushFile(localPath: Path, devicePath: Path) {
    executeCommand(
        listOf(
            "adb",
            "push",
            localPath.toString(),
            devicePath.toString().replace('\\', '/'),
        )
    )
  }

  override fun mkdirOnDevice(devicePath: String) {
    // Normalise separators so a Windows-style caller path can't create a literal
    // backslash-named directory on the (POSIX) device.
    val normalizedPath = if (File.separator == "\\") devicePath.replace('\\', '/') else devicePath
    // `adb shell` passes the joined arguments to the device shell, so the quotes keep a path
    // containing spaces as one argument.
    executeCommand(listOf("adb", "shell", "mkdir", "-p", "\"$normalizedPath\""))
  }

  override fun broadcastHotReloadComplete() {
    executeCommand(
        listOf("adb", "shell", "am", "broadcast", "-a", "com.meta.spatial.debugtools.HOT_RELOAD_PUSH_COMPLETE")
    )
  }

  private fun executeCommand(command: List<String>) {
    output(command.joinToString(" "))
    val process = ProcessBuilder(command).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    val error = process.errorStream.bufferedReader().use { it.readText() }
    val exitCode = process.waitFor()
    // Stdout is echoed before the exit check, so it is shown even when the command fails.
    this.output(output)
    if (exitCode != 0) {
      throw RuntimeException("Command execution failed with exit code $exitCode and error: $error")
    }
  }
}
