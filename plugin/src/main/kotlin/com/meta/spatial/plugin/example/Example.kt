package com.meta.spatial.plugin.example

import com.meta.spatial.plugin.SpatialAppExtension
import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/**
 * Applies the plugin (id com.meta.spatial.plugin) with Gradle's ProjectBuilder to the example project
 * and runs the named task after the tasks it depends on, then prints what it produced:
 *
 *   java --add-opens java.base/java.lang=ALL-UNNAMED -cp <classpath> \
 *       com.meta.spatial.plugin.example.ExampleKt <projectDir> <task> [--seconds N]
 *
 * `--seconds N` stops a task that keeps running (hotReload) after N seconds.
 */
fun main(args: Array<String>) {
  require(args.size >= 2) { "usage: <projectDir> <task> [--seconds N]" }
  val project = exampleProject(File(args[0]))
  val task = project.tasks.getByName(args[1])
  val seconds = args.indexOf("--seconds").takeIf { it >= 0 }?.let { args[it + 1].toLong() }
  if (seconds == null) {
    runTask(task)
  } else {
    // Dependencies resolve on this thread (it holds the project's lock); the task itself runs aside.
    mutableSetOf<Task>().let { done -> task.taskDependencies.getDependencies(task).forEach { runTask(it, done) } }
    thread(isDaemon = true) { executeTask(task) }
    Thread.sleep(seconds * 1000)
  }
  task.outputs.files.filter { it.exists() }.forEach { out ->
    out.walkTopDown().filter { it.isFile }.forEach { println("${it.relativeTo(project.projectDir)}  ${it.length()} bytes") }
  }
  exitProcess(0)
}

/** The example's build configuration, as its build script would give it. */
fun exampleProject(dir: File, stubs: File = File(dir, "../../stubs/bin")): Project {
  val project = ProjectBuilder.builder().withProjectDir(dir.absoluteFile).build()
  // What the Android Gradle plugin would resolve: the app's library classpath, holding the SDK library.
  project.configurations.create("debugCompileClasspath")
  project.dependencies.add("debugCompileClasspath", project.files("libs/spatial-1.0.0.aar"))
  project.pluginManager.apply("com.meta.spatial.plugin")
  val build = project.layout.buildDirectory
  project.extensions.getByType(SpatialAppExtension::class.java).apply {
    scenes { scenes ->
      scenes.cliPath.set(File(stubs, "spatial-editor-cli").canonicalPath)
      scenes.exportItems {
        item {
          projectPath.set(project.file("scenes/Main.metaspatial"))
          outputPath.set(build.dir("spatial/export/main/scene"))
        }
        item {
          projectPath.set(project.file("scenes/Main.metaspatial"))
          outputPath.set(build.dir("spatial/export/lobby/scene"))
          compositionPath.set(project.file("scenes/Main.metaspatial"))
        }
      }
    }
    shaders { shaders ->
      shaders.enabled.set(true)
      shaders.ndkDirectory.set(File(stubs, "ndk").canonicalFile)
      shaders.sources.add(project.layout.projectDirectory.dir("src/main/shaders"))
    }
    hotReload { hotReload ->
      hotReload.assetsDir.set(project.file("src/main/assets"))
      hotReload.appPackage.set("com.example.spatial.plugin")
      hotReload.appMainActivity.set(".ExampleActivity")
    }
  }
  return project
}

/** Runs [task]'s actions after those of the tasks it depends on, as Gradle's executer would. */
fun runTask(task: Task, done: MutableSet<Task> = mutableSetOf()) {
  if (!done.add(task)) return
  task.taskDependencies.getDependencies(task).forEach { runTask(it, done) }
  executeTask(task)
}

fun executeTask(task: Task) {
  task.outputs.files.forEach { it.parentFile?.mkdirs() }
  println("> Task :${task.name}")
  task.actions.forEach { it.execute(task) }
}
