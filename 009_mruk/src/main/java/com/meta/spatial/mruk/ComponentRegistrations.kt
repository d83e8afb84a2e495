/*
 * Builds the list of registrations for this module's seven component types, pairing each component
 * class with its companion object and the default send rate.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

internal object ComponentRegistrations {
  /**
   * A new list is built on every call; a new component type takes effect only once it has an entry
   * here with its class and companion.
   */
  fun all(): List<ComponentRegistration> {
    return listOf(
        ComponentRegistration(
            AnchorProcMeshInfo::class,
            AnchorProcMeshInfo.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            MRUKAnchor::class,
            MRUKAnchor.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            MRUKPlane::class,
            MRUKPlane.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            MRUKVolume::class,
            MRUKVolume.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            TrackedKeyboard::class,
            TrackedKeyboard.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            TrackedQrCode::class,
            TrackedQrCode.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            TrackingStatus::class,
            TrackingStatus.Companion,
            SendRate.DEFAULT,
        ),
    )
  }
}
