/*
 * Checks the process-wide guard that lets only one activity at a time hold the VR activity slot,
 * using two plain Robolectric activities that are built but never started.
 */
package com.meta.spatial.runtime

import android.app.Activity
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VrActivityProcessGuardTest {
  @Test
  fun secondActivityIsRefusedUntilTheHolderReleases() {
    val first = Robolectric.buildActivity(Activity::class.java).get()
    val second = Robolectric.buildActivity(Activity::class.java).get()
    VrActivityProcessGuard.acquire(first)
    // A second acquire by the current holder is accepted.
    VrActivityProcessGuard.acquire(first)
    assertThrows(VrActivityDuplicateException::class.java) { VrActivityProcessGuard.acquire(second) }
    // A release by a non-holder is ignored.
    VrActivityProcessGuard.release(second)
    assertThrows(VrActivityDuplicateException::class.java) { VrActivityProcessGuard.acquire(second) }
    VrActivityProcessGuard.release(first)
    VrActivityProcessGuard.acquire(second)
    // Released at the end so the guard is left unheld.
    VrActivityProcessGuard.release(second)
  }
}
