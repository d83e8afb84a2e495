package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.PhantomReference
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks ownership of native handles and guarantees cleanup even if callers forget to free them explicitly.
 *
 * Two ways to free a handle:
 * 1. Deterministic disposal: call token.cleanNow() when done.
 * 2. Leak safety: once the owner becomes phantom-reachable, the cleaner frees the native handle later.
 *
 * API
 *
 * Use cleaner.register(referent = this, state = nativeState, label = "Entity#id", cleanup = { h ->
 * nativeDestroyEntity(h) }) and call token.cleanNow() to free immediately. The token is marked as cleaned and cleared,
 * so the later cleaner path is a no-op --> no double free.
 *
 * Main-thread cleanup
 *
 * The cleaner thread never frees native memory. Instead, when an owner becomes phantom-reachable, the cleaner posts
 * the actual free to the main thread. The token ensures we never double free if cleanNow() ran concurrently.
 */
public object NativeHandleCleaner {
  private const val TAG = "NativeHandleCleaner"

  /** Reference queue the JVM gives us when an owner object is no longer strongly reachable. */
  private val queue = ReferenceQueue<Any>()

  /** Keeps phantom tokens alive (so they don't get GC'd), and gives us a way to detach on normal close. */
  private val pending: MutableSet<Token> = HashSet()

  /** Protects modifications to [pending]. */
  private val pendingLock = Any()

  /** All native frees from the cleaner path are executed on the UI thread. */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Minimum interval between two GC hints issued by [nudgeGc]. */
  private const val MIN_GC_HINT_INTERVAL_MS: Long = 500L
  private val lastGcHint = AtomicLong(0L)

  init {
    // Dedicated cleaner thread (daemon): blocks on queue.remove(), and for each phantom token,
    // posts the native free to the UI thread. This never calls into the JNI on this thread.
    val t =
        Thread({
              while (true) {
                try {
                  val ref = queue.remove() ?: continue
                  (ref as? Token)?.scheduleCleanupOnMain()
                } catch (_: InterruptedException) {
                  // An interrupt ends the loop; any other throwable is logged and the thread keeps
                  // serving the queue.
                  break
                } catch (t: Throwable) {
                  Log.e(TAG, "Cleaner thread loop error", t)
                }
              }
            })
            .apply {
              name = TAG
              // As a daemon, this thread does not keep the process alive.
              isDaemon = true
            }
    t.start()
  }

  /** Per-wrapper mutable holder for the Long handle (0 => cleared). */
  public class NativeState(@Volatile public var handle: Long)

  /**
   * Internal token handling cleanup and cancellation. cleanNow() frees immediately (prevents the cleaner path).
   * scheduleCleanupOnMain() posts the free to the UI thread (if still needed).
   */
  public class Token(
      referent: Any,
      private val state: NativeState,
      private val label: String,
      private val cleanup: (Long) -> Unit,
  ) : PhantomReference<Any>(referent, queue) {
    private val cleaned = AtomicBoolean(false)

    /** Called on the caller thread; attempts to free immediately and prevents the cleaner path. */
    public fun cleanNow() {
      // compareAndSet lets exactly one of cleanNow and the posted main-thread task run cleanup, so
      // a handle is freed at most once and repeat cleanNow calls do nothing.
      if (cleaned.compareAndSet(false, true)) {
        runCleanup()
      }
    }

    /** Called from the cleaner thread; frees on the UI thread instead of doing JNI here. */
    internal fun scheduleCleanupOnMain() {
      // cleanNow already ran, so the token only needs to leave pending; nothing is posted.
      if (cleaned.get()) {
        markDone()
        return
      }
      // The flag is checked again on the main thread because cleanNow may win between this check
      // and the posted task running.
      mainHandler.post {
        if (cleaned.compareAndSet(false, true)) {
          runCleanup()
        }
      }
    }

    private fun runCleanup() {
      val h = state.handle
      if (h != 0L) {
        // The handle is zeroed before cleanup runs, so the state reads 0 even if cleanup throws.
        state.handle = 0L
        try {
          cleanup(h)
        } catch (t: Throwable) {
          // Keep it quiet but helpful; cleanup paths should never crash the process.
          Log.e(TAG, "Cleanup failed for $label@$h: ${t.message}", t)
        }
      }
      // This runs even when the handle was already 0, so such tokens still leave pending.
      markDone()
    }

    private fun markDone() {
      synchronized(pendingLock) { pending.remove(this) }
      // A cleared reference is not enqueued later, so after cleanNow the cleaner thread gets no
      // work for this token.
      clear()
    }
  }

  /** Register a wrapper for leak-safe cleanup. */
  public fun register(
      referent: Any,
      state: NativeState,
      label: String,
      cleanup: (Long) -> Unit,
  ): Token {
    val token = Token(referent, state, label, cleanup)
    // pending holds the only strong reference to the token; without it the token itself could be
    // collected, never enqueued, and its cleanup would never run.
    synchronized(pendingLock) { pending.add(token) }
    return token
  }

  /**
   * Best-effort helper to encourage the JVM to enqueue phantom references. This is safe to call from any thread and
   * is rate-limited.
   */
  public fun nudgeGc() {
    val now = SystemClock.uptimeMillis()
    val prev = lastGcHint.get()
    // Hints closer than 500 ms are dropped; a hint at 1000 ms blocks calls until 1500 ms.
    if (now - prev < MIN_GC_HINT_INTERVAL_MS) return
    // When callers race, only the one whose swap succeeds calls gc for this window.
    if (!lastGcHint.compareAndSet(prev, now)) return
    try {
      Runtime.getRuntime().gc()
    } catch (t: Throwable) {
      Log.w(TAG, "nudgeGc threw: ${t.message}", t)
    }
  }
}
