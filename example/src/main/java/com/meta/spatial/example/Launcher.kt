/*
 * Runs the example app on the JVM under Robolectric from a command line. main parses the options
 * once to reject bad input, then starts a JUnit run of ExampleRun.run, which reads the same
 * arguments from a system property and parses them again. The run builds the activity and advances
 * frames on a paused choreographer. It then prints the scene's entities, renders and taps the
 * Compose panel, and sends each broadcast as an ordered broadcast, printing any reply. Finally it
 * may dump the activity, then shuts it down.
 */
package com.meta.spatial.example

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import com.meta.spatial.core.Query
import com.meta.spatial.toolkit.Transform
import java.io.File
import java.io.PrintWriter
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host for the example app: Robolectric plays the device. It starts [ExampleActivity], runs
 * frames on the main looper, delivers the broadcasts given on the command line and prints what the
 * app did.
 */
const val USAGE =
    """usage: example [--frames N] [--broadcast ACTION [key=value ...]]... [--dump [ARG ...]]
  --frames N      frames to run after the scene loads, and after each broadcast (default 60)
  --broadcast     an intent action, then its extras: key=value puts a number as a float and
                  anything else as a string; a type prefix picks the type: s:, f:, i:, l:, b:
                  (e.g. l:entity_id=3, s:command=list_entities)
  --dump          last: after the broadcasts, prints the activity's dump as `adb shell dumpsys
                  activity` does; every later argument goes to it (--json, --list, /prefix)"""

/** A broadcast from the command line: its action and its `key=value` extras. */
class Broadcast(val action: String, val extras: List<String>)

/**
 * These are the parsed command-line options. dump is null when --dump is absent and an empty list
 * when it has no arguments.
 */
class Options(val frames: Int, val broadcasts: List<Broadcast>, val dump: List<String>? = null)

/**
 * Walks args with one index that each option advances past its own values. Bad input throws
 * IllegalStateException (error) or IllegalArgumentException (require), and main prints the message
 * above the usage.
 */
fun parseOptions(args: List<String>): Options {
  var frames = 60
  val broadcasts = mutableListOf<Broadcast>()
  var dump: List<String>? = null
  var i = 0
  while (i < args.size) {
    when (args[i]) {
      "--frames" -> frames = args.getOrNull(++i)?.toIntOrNull()?.takeIf { it >= 0 } ?: error("--frames needs a number")
      "--broadcast" -> {
        val action = args.getOrNull(++i) ?: error("--broadcast needs an action")
        val extras = mutableListOf<String>()
        // Extras are collected up to the next argument starting with --. So "--broadcast A x=1
        // --frames 5" gives A one extra, and a value starting with -- can never be an extra.
        while (i + 1 < args.size && !args[i + 1].startsWith("--")) extras.add(args[++i])
        // The key may not contain = or :. So l:id=3 passes, and id=a=b passes with value a=b, but
        // id alone and x:id=3 fail.
        extras.forEach { require(Regex("^([sfilb]:)?[^=:]+=.*$").matches(it)) { "extra $it is not [type:]key=value" } }
        broadcasts.add(Broadcast(action, extras))
      }
      "--dump" -> dump = args.drop(i + 1).also { i = args.size }
      else -> error("unknown option ${args[i]}")
    }
    i++
  }
  return Options(frames, broadcasts, dump)
}

private fun Broadcast.toIntent(): Intent {
  val intent = Intent(action)
  for (extra in extras) {
    // limit 2 keeps any later = inside the value. The regex check ensures at least one =, so the
    // split always yields two parts.
    val (key, value) = extra.split("=", limit = 2)
    // With no prefix the key has no colon, and substringAfter returns it whole. substringBefore's
    // "" default then sends it to the else branch.
    val name = key.substringAfter(':')
    // An untyped value becomes a Float if it parses as one, otherwise a String: n=3 is 3.0f and
    // n=abc is "abc". A typed f, i or l value that fails to parse throws NumberFormatException.
    when (key.substringBefore(':', "")) {
      "s" -> intent.putExtra(name, value)
      "f" -> intent.putExtra(name, value.toFloat())
      "i" -> intent.putExtra(name, value.toInt())
      "l" -> intent.putExtra(name, value.toLong())
      "b" -> intent.putExtra(name, value.toBoolean())
      else -> value.toFloatOrNull()?.let { intent.putExtra(name, it) } ?: intent.putExtra(name, value)
    }
  }
  return intent
}

fun main(args: Array<String>) {
  try {
    // Parsing here only fails fast, with exit status 2 and the usage text. The result is
    // discarded.
    parseOptions(args.toList())
  } catch (e: Exception) {
    System.err.println("${e.message}\n$USAGE")
    exitProcess(2)
  }
  // Robolectric loads the run in its own class loader: the arguments cross over as a property.
  System.setProperty(ARGS_PROPERTY, args.joinToString("\u0000"))
  // Runs the single test method. The exit status is 0 if it passed and 1 otherwise, with each
  // failure's trace on stderr.
  val result = JUnitCore().run(Request.method(ExampleRun::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

const val ARGS_PROPERTY = "example.args"

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleRun {
  @Test
  fun run() {
    // NUL is the separator main joined with, since a process argument cannot contain it. Dropping
    // empty strings makes an unset property yield no arguments.
    val argList = System.getProperty(ARGS_PROPERTY).orEmpty().split("\u0000").filter { it.isNotEmpty() }
    val options = parseOptions(argList)
    // A frame is drawn each time the clock passes the next 16 ms, as on the device.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // setup() takes the activity through create, start, postCreate, resume and visible, so
    // features and panels are registered before any frame runs.
    val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    val activity = controller.get()
    // The broadcasts stand in for adb shell's, which hold DUMP.
    shadowOf(activity.application).grantPermissions(android.Manifest.permission.DUMP)
    // Frames run before the listing so that the scene loading started in onSceneReady can take
    // effect. With --frames 0 the listing may not show it.
    runFrames(options.frames)
    println("== scene ${ExampleActivity.SCENE}: entities")
    Query.where { has(Transform.id) }.eval().forEach { println("  $it") }
    showComposePanel(activity)
    // A typed extra that fails to convert throws here, inside the test, so the run fails with exit
    // status 1.
    for (intent in options.broadcasts.map { it.toIntent() }) {
      println("== broadcast ${intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }.orEmpty()}")
      // The final receiver of an ordered broadcast sees the result the app's receivers set. It
      // prints a line only when some receiver set result data, once the looper runs it during the
      // frames that follow.
      activity.sendOrderedBroadcast(
          intent,
          null,
          object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, reply: Intent?) {
              if (resultData != null) println("  reply ($resultCode): $resultData")
            }
          },
          null,
          0,
          null,
          null)
      runFrames(options.frames)
      println("  view origin: ${activity.scene.viewOrigin}, entities: ${Query.where { has(Transform.id) }.eval().count()}, compose panel clicks: ${activity.composePanelClicks}")
    }
    options.dump?.let { args ->
      println("== dump ${args.joinToString(" ")}")
      // The writer autoflushes, and the extra flush after dump makes its output precede the
      // shutdown line.
      PrintWriter(System.out, true).let { activity.dump("  ", null, it, args.toTypedArray()); it.flush() }
    }
    // Tearing down in lifecycle order gives the activity its pause, stop and destroy callbacks
    // before main exits.
    controller.pause().stop().destroy()
    println("== shut down")
  }

  /** Writes the Compose panel's image to a file, then taps its first button and writes it again. */
  private fun showComposePanel(activity: ExampleActivity) {
    // composePanelView stays null until the panel's composePanel block has run. In that case
    // nothing is drawn or tapped, and the run continues.
    val view = activity.composePanelView ?: return println("== compose panel: not created")
    val file = File("target", "compose_panel.png").absoluteFile.also { it.parentFile.mkdirs() }
    file.writeBytes(checkNotNull(view.renderToPng()))
    println("== compose panel ${view.width}x${view.height} px: image $file")
    // The first button sits at the panel's top left, inside its 16 dp padding.
    val at = 36 * view.resources.displayMetrics.density
    // A down and an up at the same point and time make one tap, which reaches composePanelClicks
    // through ExamplePanel's onClick.
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, at, at, 0))
    }
    file.writeBytes(checkNotNull(view.renderToPng()))
    println("  tap at ($at, $at) px: first button clicked ${activity.composePanelClicks} time(s); image $file")
  }

  private fun runFrames(frames: Int) {
    // Each step moves the paused clock by 16 ms and runs whatever is due, so one step is one
    // frame. The default 60 frames are about one second of app time.
    repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
  }
}
