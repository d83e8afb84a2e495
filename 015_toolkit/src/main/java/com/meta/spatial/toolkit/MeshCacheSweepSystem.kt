package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.NativeHandleCleaner

/**
 * Runs deferred mesh sweeps a set number of frames after they are scheduled.
 */
class MeshCacheSweepSystem(val meshManager: MeshManager) : SystemBase() {
  private val pending = mutableListOf<PendingSweep>()
  private val pendingLock = Any()

  /**
   * Schedules a sweep of unused meshes for the given cache tokens after [framesToWait] frames.
   *
   * @param candidateTokens Set of cache tokens to sweep
   * @param framesToWait Number of frames to wait before running sweep (default: 2)
   */
  fun scheduleSweep(candidateTokens: Set<String>, framesToWait: Int = 2) {
    // An empty token set schedules nothing.
    if (candidateTokens.isEmpty()) {
      return
    }
    // Clamp negative frame counts to zero
    val safeFrames = if (framesToWait < 0) 0 else framesToWait
    // Copy the token Set to prevent caller mutations from affecting the pending sweep
    synchronized(pendingLock) { pending.add(PendingSweep(candidateTokens.toSet(), safeFrames)) }
  }

  private data class PendingSweep(
      val tokens: Set<String>,
      var framesLeft: Int,
  )

  override fun execute() {
    val toFire = mutableListOf<PendingSweep>()
    synchronized(pendingLock) {
      val iterator = pending.iterator()
      while (iterator.hasNext()) {
        val req = iterator.next()
        // With framesToWait = 2, the sweep fires on the third execute call: 2 -> 1 -> 0 -> fire.
        if (req.framesLeft <= 0) {
          toFire.add(req)
          iterator.remove()
        } else {
          req.framesLeft -= 1
        }
      }
    }
    /**
     * Sweeps run outside the lock, so scheduleSweep is not blocked while sweeping.
     */
    for (req in toFire) {
      meshManager.sweepUnusedMeshes(req.tokens)
    }
    if (toFire.isNotEmpty()) {
      // Nudge the GC after sweeping.
      NativeHandleCleaner.nudgeGc()
    }
  }

  override fun destroy() {
    synchronized(pendingLock) { pending.clear() }
    super.destroy()
  }
}
