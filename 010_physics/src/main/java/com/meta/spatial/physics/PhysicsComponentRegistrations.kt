/*
 * Lists the components the physics feature registers, which is only Physics, sent at the default
 * rate.
 */
package com.meta.spatial.physics

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

object PhysicsComponentRegistrations {
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration.createConfig<Physics>(
              Physics.Companion,
              sendRate = SendRate.DEFAULT))
}
