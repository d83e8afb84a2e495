// Stand-ins for what Android's OS does on the device where Robolectric's shadows stop short: input
// injected for a display reaches the view shown on that display (InputManager, MotionEvent's display
// id), and FileObserver reports CLOSE_WRITE as inotify does.
package com.meta.spatial.stubs.engine

import android.hardware.input.InputManager
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowMotionEvent
import org.robolectric.util.ReflectionHelpers

/** Keeps the display id that `setDisplayId` gives an event. */
@Implements(MotionEvent::class)
class ShadowDisplayMotionEvent : ShadowMotionEvent() {
  companion object {
    private val displayIds = ConcurrentHashMap<Long, Int>()

    @JvmStatic
    @Implementation
    fun nativeSetDisplayId(nativePtr: Long, displayId: Int) {
      displayIds[nativePtr] = displayId
    }

    @JvmStatic @Implementation fun nativeGetDisplayId(nativePtr: Long): Int = displayIds[nativePtr] ?: 0
  }
}

/**
 * An injected motion event goes, on the main thread, to the window shown on the event's display, as
 * the input dispatcher sends it on the device; touch events as touches, the others (hover, scroll)
 * as generic motion.
 */
@Implements(InputManager::class)
class ShadowInjectingInputManager : ShadowInputManager() {
  @Implementation
  override fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
    val copy = MotionEvent.obtain(event as? MotionEvent ?: return false)
    val displayId = event.displayId
    Handler(Looper.getMainLooper()).post {
      WindowManagerGlobal.getInstance().windowViews.lastOrNull { it.display?.displayId == displayId }?.dispatchPointerEvent(copy)
      copy.recycle()
    }
    return true
  }
}

/**
 * Java's WatchService watches the observed folders. Besides CREATE, DELETE and MODIFY, a file that
 * was written is reported as CLOSE_WRITE once no descriptor of this process has it open any more.
 */
@Implements(FileObserver::class)
class ShadowInotifyFileObserver {
  @RealObject private lateinit var real: FileObserver
  private var watcher: Thread? = null

  @Implementation
  fun startWatching() {
    if (watcher != null) return
    val mask = ReflectionHelpers.getField<Int>(real, "mMask")
    val service = FileSystems.getDefault().newWatchService()
    val dirs = ReflectionHelpers.getField<List<File>>(real, "mFiles").associateBy {
      it.toPath().register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)
    }
    val report = { event: Int, path: String -> if (mask and event != 0) real.onEvent(event, path) }
    watcher = thread(isDaemon = true, name = "FileObserver") {
      val written = LinkedHashMap<Path, String>()
      try {
        while (!Thread.interrupted()) {
          // Waits for events; while a written file is still open, it looks again every 20 ms.
          val key = if (written.isEmpty()) service.take() else service.poll(20, TimeUnit.MILLISECONDS)
          for (e in key?.pollEvents().orEmpty()) {
            val name = e.context()?.toString() ?: continue
            val path = dirs.getValue(key!!).toPath().resolve(name)
            when (e.kind()) {
              ENTRY_CREATE -> report(FileObserver.CREATE, name)
              ENTRY_DELETE -> report(FileObserver.DELETE, name).also { written.values.remove(name) }
              ENTRY_MODIFY -> report(FileObserver.MODIFY, name)
            }
            if (e.kind() != ENTRY_DELETE && Files.isRegularFile(path)) runCatching { written[path.toRealPath()] = name }
          }
          key?.reset()
          if (written.isEmpty()) continue
          val open = File("/proc/self/fd").listFiles().orEmpty().mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
          written.keys.filter { it !in open }.forEach { report(FileObserver.CLOSE_WRITE, written.remove(it)!!) }
        }
      } catch (e: InterruptedException) {
      } catch (e: ClosedWatchServiceException) {
      } finally {
        service.close()
      }
    }
  }

  @Implementation
  fun stopWatching() {
    watcher?.interrupt()
    watcher = null
  }
}
