/*
 * Kotlin helpers that turn reified type parameters and receiver lambdas into the Class and Action
 * overloads of the Gradle API, plus version-aware file ordering and per-OS lookups. The top-level
 * lookups read os.name from the running JVM on every call rather than from build-service
 * parameters.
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
 * The lambda is wrapped as an Action, so registration stays lazy and the configuration runs only
 * when Gradle creates the task.
 */
inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit) =
    register(name, T::class.java, Action<T> { it.configuration() })

fun <T : Task> TaskProvider<T>.configureIt(configuration: T.() -> Unit) =
    configure(Action<T> { it.configuration() })

inline fun <reified T> ExtensionContainer.getByType(): T = getByType(T::class.java)

/**
 * Compares file names containing version numbers naturally.
 * For example: "Version-0.8.1.1101" should be greater than "Version-0.8.0.776".
 */
fun naturalVersionComparator(): Comparator<File> = Comparator { f1, f2 ->
    val name1 = f1.name
    val name2 = f2.name

    val nums1 = extractVersionNumbers(name1)
    val nums2 = extractVersionNumbers(name2)

    // Digit runs are compared pairwise and the first difference decides: [0,8,1,1101] against
    // [0,8,0,776] differs at index 2, and 1 > 0 puts the first file later. If every shared number
    // matches, the longer list wins, so [1,2] sorts before [1,2,0]; names without digits compare
    // equal.
    for (i in 0 until minOf(nums1.size, nums2.size)) {
        val cmp = nums1[i].compareTo(nums2[i])
        if (cmp != 0) return@Comparator cmp
    }
    nums1.size.compareTo(nums2.size)
}

private fun extractVersionNumbers(version: String): List<Int> {
    val regex = "\\d+".toRegex()
    // toInt throws NumberFormatException for a digit run beyond the Int range.
    return regex.findAll(version).map { it.value.toInt() }.toList()
}

fun downloadLinkFor(os: OperatingSystem) = when (os) {
    OperatingSystem.MACOS -> "https://downloads.example/package/editor-for-mac"
    OperatingSystem.WINDOWS -> "https://downloads.example/package/editor-for-windows"
    OperatingSystem.LINUX -> "https://downloads.example/package/editor-for-linux"
}

/** The editor CLI at this OS's default install location, or null when it is not there. */
fun getOSBasedCosmoCLI(): File? =
    SpatialToolingService.getOsDefaultCliPath(OperatingSystem.from(System.getProperty("os.name")))

/** Editor download link for this OS, for error messages. */
val metaSpatialSDKDownloadLink: String
  get() = downloadLinkFor(OperatingSystem.from(System.getProperty("os.name")))
