/*
 * Starts the app's main activity over adb, then watches the assets directory tree and pushes each
 * modified file to the matching path under the app's app_assets folder on the device. The task
 * blocks in its watch loop until a watch key becomes invalid, and then it fails; the watch service
 * is closed on every exit. Any adb command that returns non-zero aborts the task with its stderr.
 */
package com.meta.spatial.plugin.hotreload

import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.SimpleFileVisitor

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.TaskAction

abstract class HotReloadTask : DefaultTask() {
  @get:Input
  abstract val appPackage: Property<String>

  @get:Input
  abstract val appMainActivity: Property<String>

  @get:InputDirectory
  abstract val assetsDir: DirectoryProperty

  @TaskAction
  fun taskAction() {
    // These checks run before any adb call, so a missing setting fails with a named message.
    if (!appPackage.isPresent) {
      throw RuntimeException("Please provide your appPackage for hot reloading")
    }

    if (!assetsDir.isPresent) {
      throw RuntimeException("Please provide your assetsDir for hot reloading")
    }

    if (!appMainActivity.isPresent) {
      throw RuntimeException("Please provide your appMainActivity for hot reloading")
    }

    executeCommand("adb shell am start -n ${appPackage.get()}/${appMainActivity.get()}")

    // An absolute directory is returned unchanged by File.resolve; a relative one is taken
    // relative to the project directory.
    val watchDir = project.projectDir.resolve(assetsDir.get().asFile).also { println("Watching assets directory: $it") }
    val watchService = FileSystems.getDefault().newWatchService()
    try {

    val deviceDirectory =
        Paths.get("/storage/emulated/0/Android/data/${appPackage.get()}/files/app_assets/")

    // Only modification events are requested, so the loop reacts to edits of files that already
    // exist.
    watchDir.toPath().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)

    // Register every subdirectory as well, since watching is not recursive
    Files.walkFileTree(watchDir.toPath(), object : SimpleFileVisitor<Path>() {
      override fun preVisitDirectory(subdir: Path, attrs: BasicFileAttributes): FileVisitResult {
        subdir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)
        return FileVisitResult.CONTINUE
      }
    })

    while (true) {
      println("Waiting for file changes...")
      val key = watchService.take()
      for (event in key.pollEvents()) {
        val modifiedFile = event.context() as Path
        println("Change in file $modifiedFile")

        // Event contexts are relative to the directory the key watches, so the full path is
        // rebuilt from the key. For example, an edit to models/a.glb under the assets directory is
        // pushed to app_assets/models/a.glb on the device.
        val parentPath = key.watchable() as Path
        val modifiedFilePath = parentPath.resolve(modifiedFile)
        val deviceSubDir = watchDir.toPath().relativize(modifiedFilePath)
        val fullDevicePath = deviceDirectory.resolve(deviceSubDir)
        val pushCommand = arrayOf("adb", "push", modifiedFilePath.toString(), fullDevicePath.toString())
        println(pushCommand.joinToString(" "))
        awaitCommand(Runtime.getRuntime().exec(pushCommand))
      }
      // The key has to be reset to deliver further events; false means its directory can no longer
      // be watched.
      val valid = key.reset()
      if (!valid) break
    }
    throw RuntimeException("WatchKey failed to reset")
    } finally {
      watchService.close()
    }
  }

  fun executeCommand(command: String) {
    println(command)
    awaitCommand(Runtime.getRuntime().exec(command))
  }

  private fun awaitCommand(process: Process) {
    // Both streams are read to the end before waitFor, so the output is printed only after the
    // command finishes.
    val output = process.inputStream.bufferedReader().use { it.readText() }
    val error = process.errorStream.bufferedReader().use { it.readText() }

    val exitCode = process.waitFor()
    println(output)
    if (exitCode != 0) {
      throw RuntimeException("Command execution failed with exit code $exitCode and error: $error")
    }
  }
}
