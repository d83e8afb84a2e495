/*
 * Checks each job of the spatial Gradle plugin by running its task on a fresh copy of the example
 * plugin project. setUp copies the project into a temporary folder, removes build output and
 * configures it through exampleProject. Each test then runs one task with runTask, which runs its
 * dependencies first, and inspects the files under the build directory. The hot-reload test runs
 * its task on a worker thread and drives it by editing watched files. It waits on a log file in
 * ADB_DEVICE_DIR and on captured stdout.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.example.exampleProject
import com.meta.spatial.plugin.example.executeTask
import com.meta.spatial.plugin.example.runTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import kotlin.concurrent.thread
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Each job of the plugin, run as Gradle applies it (ProjectBuilder) to a copy of example/plugin. */
class PluginJobsTest {
  @get:Rule val tmp = TemporaryFolder()
  /**
   * The repository root comes from the spatial.root system property. File throws
   * NullPointerException if the property is unset.
   */
  private val root = File(System.getProperty("spatial.root"))
  private lateinit var project: Project
  /**
   * This is evaluated on every access, so it always reflects the project built in setUp.
   */
  private val build: File get() = project.layout.buildDirectory.get().asFile

  @Before
  fun setUp() {
    val dir = tmp.newFolder("example")
    File(root, "example/plugin").copyRecursively(dir)
    // Any build directory copied from the source tree is removed so each test starts with no
    // outputs.
    File(dir, "build").deleteRecursively()
    project = exampleProject(dir, File(root, "stubs/bin"))
  }

  private fun run(task: String) = runTask(project.tasks.getByName(task))

  /**
   * Paths are relative to dir and sorted, so listings compare equal regardless of walk order.
   */
  private fun files(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList()

  @Test
  fun generatesComponentClassesRegistrationsAndIdsFromXml() {
    // A schema in another package checks that registrations are generated per package, alongside
    // the example's own schemas.
    project.file("src/main/components/Gauge.xml")
        .writeText("<ComponentSchema packageName=\"other\"><Component name=\"Gauge\"/></ComponentSchema>")
    run("generateComponents")
    val out = File(build, "generated/spatial")
    val label = File(out, "java/Label.kt").readText()
    assertTrue(label.contains("class Label @JvmOverloads constructor(\n    text: String = \"Hello\","))
    assertTrue(label.contains("val linesId: Int = 9001"))
    assertTrue(label.contains("return arrayOf(Spinner.id)"))
    assertTrue(File(out, "java/com/example/spatial/plugin/ComponentRegistrations.kt").readText()
        .contains("ComponentRegistration.createConfig<Spinner>(Spinner.Companion)\n"))
    assertTrue(File(out, "java/other/ComponentRegistrations.kt").readText().contains("createConfig<Gauge>"))
    assertTrue(File(out, "java/SpinMode.kt").readText().contains("enum class SpinMode {"))
    val ids = File(out, "res/values/ids.xml").readText()
    assertTrue(ids.contains("name=\"label_class\"") && ids.contains("name=\"spinner_mode\""))
    assertFalse(ids.contains("label_lines")) // has a customId
  }

  @Test
  fun exportsComponentXmlsOfLibrariesAndProject() {
    run("exportComponentXmls")
    // Project schemas land under main/, and a library's under its archive name without the .aar
    // extension.
    assertEquals(
        listOf("main/Inventory.xml", "main/Label.xml", "main/Spinner.xml", "spatial-1.0.0/Marker.xml"),
        files(File(build, "spatial/componentxmls/exported")))
  }

  @Test
  fun compilesShaderVariantsWithGlslcAgainstTheSdkIncludes() {
    run("compileShaders")
    val out = File(build, "generated/spatial/shaders")
    assertEquals(
        listOf("glow.frag.mv.spv", "glow.frag.spv", "glow.vert.mv.spv", "glow.vert.skin.mv.spv",
            "glow.vert.skin.spv", "glow.vert.spv", "shader_manifest.bin"),
        files(out))
    // Each compiled shader starts with the four bytes comp, followed by deflate data that inflates
    // to a SPIR-V module.
    val spv = File(out, "glow.vert.skin.spv").readBytes()
    assertEquals("comp", String(spv, 0, 4))
    // At most 4096 bytes are inflated, which is plenty for the first word checked below.
    val raw = ByteArray(4096).let { buf -> Inflater().run { setInput(spv, 4, spv.size - 4); buf.copyOf(inflate(buf)) } }
    assertEquals(0x07230203, ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).int) // SPIR-V magic
    val manifest = ByteBuffer.wrap(File(out, "shader_manifest.bin").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // magic, version, then 12 variants in 6 files: 6 redirects
    assertEquals(listOf(0x53484D46, 2, 6), List(3) { manifest.int })
  }

  @Test
  fun exportsScenesThroughTheEditorCliAndMergesThem() {
    run("mergeExportedScenes")
    val out = File(build, "generated/spatial/assets/scenes")
    // Both export outputs end in a folder named scene, and the merged copies appear as scene and
    // scene_1.
    assertEquals(listOf("scene/Main.glxf", "scene_1/Main.glxf"), files(out))
    val lobby = File(out, "scene_1/Main.glxf").readText()
    assertTrue(lobby.contains("\"spatialSdkVersion\": \"1.0-SNAPSHOT\""))
    // Only the lobby item sets compositionPath, and that path appears in its merged glxf.
    assertTrue(lobby.contains("\"composition\": \"${project.file("scenes/Main.metaspatial")}\""))
  }

  @Test // no JUnit timeout: its thread would not hold the project's lock
  fun hotReloadPushesAssetsAndChangedShadersReExportsScenesAndBroadcasts() {
    // The awaits below read the log in this directory. It is cleared so the log only holds this
    // run.
    val device = File(System.getenv("ADB_DEVICE_DIR")).apply { deleteRecursively() }
    val log = File(device, "log")
    // One 90 s deadline covers all the waits in this test, not each one separately.
    val deadline = System.currentTimeMillis() + 90_000
    // Polls until done, touching poke's modification time on each pass so the watched file keeps
    // changing. It fails once the shared deadline has passed.
    fun await(done: () -> Boolean, poke: File) {
      while (!done()) {
        assertTrue("hot reload timed out", System.currentTimeMillis() < deadline)
        poke.setLastModified(System.currentTimeMillis())
        Thread.sleep(300)
      }
    }
    fun await(text: String, poke: File) = await({ log.exists() && log.readText().contains(text) }, poke)
    val seen = ByteArrayOutputStream()
    val stdout = System.out
    // Stdout is copied into seen while still being printed, so the test can wait for the task's
    // messages.
    System.setOut(PrintStream(object : OutputStream() { override fun write(b: Int) { seen.write(b); stdout.write(b) } }, true))
    val hotReload = project.tasks.getByName("hotReload")
    // Dependencies run on this thread first. The task itself runs on a daemon worker, which prints
    // any failure instead of throwing it.
    hotReload.taskDependencies.getDependencies(hotReload).forEach { runTask(it) }
    val worker = thread(isDaemon = true) { runCatching { executeTask(hotReload) }.onFailure { it.printStackTrace() } }
    val asset = project.file("src/main/assets/hello.txt")
    await("push ${asset.path} /storage/emulated/0/Android/data/com.example.spatial.plugin/files/app_assets/hello.txt", asset)
    assertTrue(log.readText().lines().containsAll(listOf(
        "start com.example.spatial.plugin/.ExampleActivity",
        "broadcast com.meta.spatial.debugtools.HOT_RELOAD_PUSH_COMPLETE")))

    val frag = project.file("src/main/shaders/glow.frag")
    // The original source is kept so a corrected version can be written in the next step.
    val glsl = frag.readText().also { frag.writeText("void main() {") } // a syntax error does not end the loop
    await({ "Failed to compile shaders" in seen.toString() }, frag)
    // Changing only the colour constant gives a valid shader that differs from the original, so it
    // is compiled and pushed again.
    frag.writeText(glsl.replace("vec4(0.0, 0.5, 1.0, 1.0)", "vec4(0.0, 1.0, 0.0, 1.0)"))
    await("files/app_assets/glow.frag.spv", frag)
    assertFalse(log.readText().contains("glow.frag.mv.spv")) // unchanged variants are not pushed

    // seen is cleared first, so the wait below matches only output produced after the folder is
    // created.
    val extra = project.file("src/main/shaders/extra").apply { seen.reset(); mkdir() } // a new folder is watched
    await({ "No changes in shaders" in seen.toString() }, extra)
    val dot = File(extra, "dot.frag").apply { writeText(glsl) }
    await("files/app_assets/extra/dot.frag.spv", dot)

    val glxf = File(build, "spatial/export/main/scene/Main.glxf")
    val scene = project.file("scenes/Main.metaspatial")
    // Touching the scene project is awaited until the main export's glxf appears in the build
    // directory.
    await({ glxf.exists() }, scene)
    // The worker is interrupted and stdout restored. Being a daemon, the worker cannot keep the
    // JVM alive.
    worker.interrupt()
    System.setOut(stdout)
  }
}
