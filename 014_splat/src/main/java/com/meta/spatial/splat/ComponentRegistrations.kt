package com.meta.spatial.splat

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Gathers all available [ComponentRegistration] implementations to register with the ECS.
 */
object ComponentRegistrations {
  /**
   * Returns a list of all [ComponentRegistration] instances to register.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(Splat::class, Splat.Companion, SendRate.DEFAULT),
      )
}
