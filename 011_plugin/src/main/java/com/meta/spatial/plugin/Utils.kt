/*
 * Helpers that let plugin code pass Kotlin reified types and receiver lambdas to Gradle's Class-
 * and Action-based APIs, and look up the editor's command-line tool and download page for the
 * current operating system. Both lookups return null on systems other than macOS and Windows.
 */
package com.meta.spatial.plugin

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T> ObjectFactory.property(): Property<T> = property(T::class.java)

/**
 * The configuration lambda is noinline because it is wrapped in an Action object that Gradle keeps
 * and runs later, when the task is realized.
 */
inline fun <reified T : Task> TaskContainer.register(
    name: String,
    noinline configuration: T.() -> Unit,
): TaskProvider<T> = register(name, T::class.java, Action { it.configuration() })

fun <T : Task> TaskProvider<T>.configureIt(configuration: T.() -> Unit) {
  configure { it.configuration() }
}

inline fun <reified T> ExtensionContainer.getByType(): T = getByType(T::class.java)

/** Get OS aware path to the Spatial Editor CLI tool. */
fun getOSBasedCosmoCLI(): File? {
  // The chosen path is returned only if the file exists, so an uninstalled editor yields null.
  return when (OperatingSystem.getCurrent()) {
        OperatingSystem.MACOS -> {
          File("/Applications/Meta Spatial Editor.app/Contents/MacOS/CLI")
        }

        OperatingSystem.WINDOWS -> {
          val cosmoStudioPath = File("C:\\Program Files\\Meta Spatial Editor")
          // The newest version directory is the last one in sorted order
          val versionDir = cosmoStudioPath.listFiles()?.sortedArray()?.lastOrNull() ?: return null
          File(versionDir.absolutePath + "\\Resources\\CLI.exe")
        }

        else -> {
          null
        }
      }
      ?.takeIf { it.exists() }
}

/** Get OS aware Spatial Editor download link */
fun getMetaSpatialSDKDownloadLink(): String? {
  return when (OperatingSystem.getCurrent()) {
    OperatingSystem.MACOS ->
        "https://www.facebook.com/edt_release/cosmo_studio_for_macos/production/download/"
    OperatingSystem.WINDOWS ->
        "https://www.facebook.com/edt_release/cosmo_studio_for_windows/production/download/"
    else -> null
  }
}
