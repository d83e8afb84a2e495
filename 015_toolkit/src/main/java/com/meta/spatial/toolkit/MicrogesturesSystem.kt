package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.MicrogestureBits
import java.util.concurrent.atomic.AtomicLong

class MicrogesturesSystem() : SystemBase() {
  /**
   * Listeners are keyed by handle id. Ids come from a counter, so an id freed by removal is not
   * handed out again.
   */
  private val listeners = mutableMapOf<Long, (Int, Boolean) -> Unit>()
  private val listenerIdCounter = AtomicLong(0)
  private var currentMicrogestureState: Int = 0
  /**
   * Registers a listener for microgesture state changes on local entities
   *
   * @param listener The callback function that will be invoked when the microgesture state changes.
   * It takes two parameters:
   * - First parameter (Int): the microgesture value that changed, one of
   * ```
   *   - Left Hand:
   *     - [MicrogestureBits.leftMicrogestureSwipeLeft]
   *     - [MicrogestureBits.leftMicrogestureSwipeRight]
   *     - [MicrogestureBits.leftMicrogestureSwipeForward]
   *     - [MicrogestureBits.leftMicrogestureSwipeBack]
   *     - [MicrogestureBits.leftMicrogestureTapThumb]
   *   - Right Hand:
   *     - [MicrogestureBits.rightMicrogestureSwipeLeft]
   *     - [MicrogestureBits.rightMicrogestureSwipeRight]
   *     - [MicrogestureBits.rightMicrogestureSwipeForward]
   *     - [MicrogestureBits.rightMicrogestureSwipeBack]
   *     - [MicrogestureBits.rightMicrogestureTapThumb]
   * ```
   * - Second parameter (Boolean): true if the gesture started, false if it ended
   * @return A [MicrogestureListenerHandle] that can be used to remove the listener later
   */
  fun addListener(listener: (Int, Boolean) -> Unit): MicrogestureListenerHandle {
    // incrementAndGet makes the first id 1.
    val id = listenerIdCounter.incrementAndGet()
    listeners[id] = listener
    return MicrogestureListenerHandle(id)
  }

  /**
   * Removes a previously registered microgesture listener
   *
   * @param handle The handle returned when adding the listener
   * @return true if the listener was found and removed, false otherwise
   */
  fun removeListener(handle: MicrogestureListenerHandle): Boolean {
    // A second removal with the same handle returns false.
    return listeners.remove(handle.id) != null
  }

  override fun execute() {
    // Only entities local to this device are read. If several match, listeners hear from each one
    // in turn.
    val query = Query.where { has(Microgestures.id) }.filter { isLocal() }
    for (entity in query.eval()) {
      val microgestures = entity.getComponent<Microgestures>()
      val changedMicrogestures = microgestures.changedMicrogestures
      // listeners are only notified about changed microgestures
      val allState = microgestures.microgestureState
      currentMicrogestureState = allState

      // For example, changed 0b0110 with state 0b0100 gives started 0b0100 and ended 0b0010.
      val startedMicrogestures = changedMicrogestures and allState
      val endedMicrogestures = changedMicrogestures and allState.inv()

      val microgestureBits =
          listOf(
              MicrogestureBits.LeftMicrogestureSwipeLeft,
              MicrogestureBits.LeftMicrogestureSwipeRight,
              MicrogestureBits.LeftMicrogestureSwipeForward,
              MicrogestureBits.LeftMicrogestureSwipeBack,
              MicrogestureBits.LeftMicrogestureTapThumb,
              MicrogestureBits.RightMicrogestureSwipeLeft,
              MicrogestureBits.RightMicrogestureSwipeRight,
              MicrogestureBits.RightMicrogestureSwipeForward,
              MicrogestureBits.RightMicrogestureSwipeBack,
              MicrogestureBits.RightMicrogestureTapThumb,
          )

      // Bits outside this list are never reported, even if they are set in changedMicrogestures.
      for (mask in microgestureBits) {
        when {
          // Microgesture started or ended
          changedMicrogestures and mask != 0 -> {
            // Each listener gets one call per changed bit. The flag is true when the bit is now
            // set (started) and false when it was cleared (ended).
            listeners.values.toList().forEach { it(mask, allState and mask != 0) }
          }
        }
      }
    }
  }
}
