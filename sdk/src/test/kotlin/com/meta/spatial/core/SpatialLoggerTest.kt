/*
 * Checks how SpatialLogger picks the level for a category and which messages reach registered
 * callbacks. Levels come from system properties through a cache, so each property change is
 * followed by invalidateLevelCache. tearDown clears category overrides and the cache so that one
 * test's levels do not leak into the next.
 */
package com.meta.spatial.core

import com.meta.spatial.core.SpatialLogger.Category
import com.meta.spatial.core.SpatialLogger.Level
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SpatialLoggerTest {
  @After
  fun tearDown() {
    SpatialLogger.clearAllCategoryLevels()
    SpatialLogger.invalidateLevelCache()
  }

  @Test
  fun levelComesFromOverrideThenCategoryPropertyThenGlobalProperty() {
    ShadowSystemProperties.override("debug.spatial.log.level", "debug")
    ShadowSystemProperties.override("debug.spatial.log.PANEL", "ERROR")
    SpatialLogger.invalidateLevelCache()
    assertTrue(SpatialLogger.isLoggable(Level.DEBUG, Category.ECS))
    assertFalse(SpatialLogger.isLoggable(Level.VERBOSE, Category.ECS))
    // The PANEL property, ERROR, outranks the global debug, so WARN is blocked.
    assertFalse(SpatialLogger.isLoggable(Level.WARN, Category.PANEL))
    // A level set in code outranks both properties.
    SpatialLogger.setCategoryLevel(Category.PANEL, Level.VERBOSE)
    assertTrue(SpatialLogger.isLoggable(Level.VERBOSE, Category.PANEL))
    SpatialLogger.setCategoryLevel(Category.ECS, Level.NONE)
    // NONE blocks even ERROR.
    assertFalse(SpatialLogger.isLoggable(Level.ERROR, Category.ECS))
  }

  @Test
  fun gatedMessagesAreNeverBuiltAndPassedOnesReachCallbacks() {
    val got = mutableListOf<String>()
    var built = 0
    val cb = SpatialLogger.LogCallback { level, _, tag, msg, ctx, _ -> got += "$level $tag $msg $ctx" }
    SpatialLogger.addLogCallback(cb)
    try {
      SpatialLogger.setCategoryLevel(Category.ECS, Level.WARN)
      SpatialLogger.info(Category.ECS) { built++; "gated" }
      SpatialLogger.warn(Category.ECS) { "slow" to mapOf("ms" to 12) }
      SpatialLogger.scoped(Category.ECS, "Loader").error { "failed" }
    } finally {
      SpatialLogger.removeLogCallback(cb)
    }
    assertEquals(0, built)
    // Plain calls log under the SPATIAL tag, with the pair's map as context. The scoped logger
    // uses its name as the tag and shows an empty context as {}.
    assertEquals(listOf("WARN SPATIAL slow {ms=12}", "ERROR Loader failed {}"), got)
  }
}
