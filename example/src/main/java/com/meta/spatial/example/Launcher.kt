package com.meta.spatial.example

import android.content.Intent
import android.os.Looper
import com.meta.spatial.core.EntityDebugInfo
import com.meta.spatial.core.Query
import com.meta.spatial.toolkit.Transform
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

/**
 * The host for the example app: Robolectric plays the device. It starts [ExampleActivity], runs
 * frames on the main looper, delivers the broadcasts given on the command line and prints what the
 * app did.
 */
const val USAGE =
    """usage: example [--frames N] [--broadcast ACTION [key=value ...]]...
  --frames N      frames to run after the scene loads, and after each broadcast (default 60)
  --broadcast     an intent action, then its extras: key=value puts a number as a float and
                  anything else as a string; a type prefix picks the type: s:, f:, i:, l:, b:
                  (e.g. l:entity_id=3, s:command=list_entities)"""

/** A broadcast from the command line: its action and its `key=value` extras. */
class Broadcast(val action: String, val extras: List<String>)

class Options(val frames: Int, val broadcasts: List<Broadcast>)

fun parseOptions(args: List<String>): Options {
  var frames = 60
  val broadcasts = mutableListOf<Broadcast>()
  var i = 0
  while (i < args.size) {
    when (args[i]) {
      "--frames" -> frames = args.getOrNull(++i)?.toIntOrNull()?.takeIf { it >= 0 } ?: error("--frames needs a number")
      "--broadcast" -> {
        val action = args.getOrNull(++i) ?: error("--broadcast needs an action")
        val extras = mutableListOf<String>()
        while (i + 1 < args.size && !args[i + 1].startsWith("--")) extras.add(args[++i])
        extras.forEach { require(Regex("^([sfilb]:)?[^=:]+=.*$").matches(it)) { "extra $it is not [type:]key=value" } }
        broadcasts.add(Broadcast(action, extras))
      }
      else -> error("unknown option ${args[i]}")
    }
    i++
  }
  return Options(frames, broadcasts)
}

private fun Broadcast.toIntent(): Intent {
  val intent = Intent(action)
  for (extra in extras) {
    val (key, value) = extra.split("=", limit = 2)
    val name = key.substringAfter(':')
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
    parseOptions(args.toList())
  } catch (e: Exception) {
    System.err.println("${e.message}\n$USAGE")
    exitProcess(2)
  }
  // Robolectric loads the run in its own class loader: the arguments cross over as a property.
  System.setProperty(ARGS_PROPERTY, args.joinToString("\u0000"))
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
    val argList = System.getProperty(ARGS_PROPERTY).orEmpty().split("\u0000").filter { it.isNotEmpty() }
    val options = parseOptions(argList)
    EntityDebugInfo.includeComponentsInToString = true
    val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    val activity = controller.get()
    runFrames(options.frames)
    println("== scene ${ExampleActivity.SCENE}: entities")
    Query.where { has(Transform.id) }.eval().forEach { println("  $it") }
    for (intent in options.broadcasts.map { it.toIntent() }) {
      println("== broadcast ${intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }.orEmpty()}")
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
      println("  view origin: ${activity.scene.viewOrigin}, entities: ${Query.where { has(Transform.id) }.eval().count()}")
    }
    controller.pause().stop().destroy()
    println("== shut down")
  }

  private fun runFrames(frames: Int) {
    repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
  }
}
