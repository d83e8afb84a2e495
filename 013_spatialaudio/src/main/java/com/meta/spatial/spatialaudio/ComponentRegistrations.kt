/*
 * Builds the list of registrations for the three spatial audio components. Each component class is
 * paired with its companion, which supplies the attribute schema and default factory, and every
 * entry uses the default send rate.
 */
package com.meta.spatial.spatialaudio

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

object ComponentRegistrations {
  /**
   * Builds a new list on each call; SpatialAudioFeature lists the same three components in a
   * different order.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              AudioSessionId::class,
              AudioSessionId.Companion,
              sendRate = SendRate.DEFAULT,
          ),
          ComponentRegistration(
              AudioSessionStereoOffsets::class,
              AudioSessionStereoOffsets.Companion,
              sendRate = SendRate.DEFAULT,
          ),
          ComponentRegistration(
              SoundfieldOrientation::class,
              SoundfieldOrientation.Companion,
              sendRate = SendRate.DEFAULT,
          ),
      )
}
