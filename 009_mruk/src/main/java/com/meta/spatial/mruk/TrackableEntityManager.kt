/*
 * Mirrors native trackables, keyboards and QR codes, as entities. create() hands four callbacks to
 * MRUKNative. Add, update and remove events are looked up in one map keyed by the pair
 * (anchorHandle, entityId). Both add paths destroy any entity already stored under the key, build
 * a fresh entity with its marker component and then fill in shared components through
 * setTrackableData. destroy() detaches the callbacks and destroys every entity still in the map,
 * so create() must run before events are wanted and destroy() once they are not.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.toolkit.Transform
import java.util.UUID

public class TrackableEntityManager {
    /**
     * Each key owns at most one entity, and an entity leaves the map at the same moment it is
     * destroyed.
     */
    private val trackedAnchorToEntity = mutableMapOf<Pair<Long, Long>, Entity>()

    /**
     * Until this runs, no native events reach the map. Each lambda passes its arguments unchanged
     * to the matching private method.
     */
    public fun create() {
        MRUKNative.setOnTrackableKeyboardAddedListener { anchorHandle, entityId, uuid, pose, volume, plane, planeBoundary, isTracked ->
            addTrackableKeyboard(anchorHandle, entityId, uuid, pose, volume, plane, planeBoundary, isTracked)
        }
        MRUKNative.setOnTrackableQrCodeAddedListener { anchorHandle, entityId, uuid, pose, volume, plane, planeBoundary, payloadType, payload, isTracked ->
            addTrackableQrCode(anchorHandle, entityId, uuid, pose, volume, plane, planeBoundary, payloadType, payload, isTracked)
        }
        MRUKNative.setOnTrackableUpdatedListener { anchorHandle, entityId, pose, volume, plane, planeBoundary, isTracked ->
            updateTrackable(anchorHandle, entityId, pose, volume, plane, planeBoundary, isTracked)
        }
        MRUKNative.setOnTrackableRemovedListener { anchorHandle, entityId ->
            removeTrackable(anchorHandle, entityId)
        }
    }

    /**
     * The callbacks are cleared before the entities are destroyed, so no forwarded event can
     * refill the map while it is emptied.
     */
    public fun destroy() {
        MRUKNative.setOnTrackableKeyboardAddedListener(null)
        MRUKNative.setOnTrackableQrCodeAddedListener(null)
        MRUKNative.setOnTrackableUpdatedListener(null)
        MRUKNative.setOnTrackableRemovedListener(null)
        trackedAnchorToEntity.forEach { (_, entity) -> entity.destroy() }
        trackedAnchorToEntity.clear()
    }

    private fun addTrackableKeyboard(
        anchorHandle: Long,
        entityId: Long,
        uuid: UUID,
        pose: Pose,
        volume: MRUKNative.Volume?,
        plane: MRUKNative.Plane?,
        planeBoundary: Array<Vector2>?,
        isTracked: Boolean
    ) {
        val trackableKey = getTrackableId(anchorHandle, entityId)
        // A repeated add for the same key destroys the old entity instead of leaving it orphaned
        // outside the map.
        trackedAnchorToEntity.remove(trackableKey)?.let { entity -> entity.destroy() }
        val newEnt =
            Entity.Companion.create(
                listOf(
                    TrackedKeyboard(anchorHandle = anchorHandle),
                )
            )

        // Components are set only after the entity exists, and the map entry is written last.
        setTrackableData(newEnt, pose, volume, plane, planeBoundary, isTracked)
        trackedAnchorToEntity[trackableKey] = newEnt
    }

    private fun addTrackableQrCode(
        anchorHandle: Long,
        entityId: Long,
        uuid: UUID,
        pose: Pose,
        volume: MRUKNative.Volume?,
        plane: MRUKNative.Plane?,
        planeBoundary: Array<Vector2>?,
        nativePayloadType: MRUKNativeMarkerPayloadType,
        payload: ByteArray,
        isTracked: Boolean
    ) {
        // NONE and INVALID_QRCODE both become InvalidQrCode. The when has no else branch, so it
        // must list every native value to compile.
        val payloadType =
            when (nativePayloadType) {
                MRUKNativeMarkerPayloadType.NONE -> MarkerPayloadType.InvalidQrCode
                MRUKNativeMarkerPayloadType.INVALID_QRCODE -> MarkerPayloadType.InvalidQrCode
                MRUKNativeMarkerPayloadType.STRING_QRCODE -> MarkerPayloadType.StringQrCode
                MRUKNativeMarkerPayloadType.BINARY_QRCODE -> MarkerPayloadType.BinaryQrCode
            }
        val trackableKey = getTrackableId(anchorHandle, entityId)
        trackedAnchorToEntity.remove(trackableKey)?.let { entity -> entity.destroy() }
        val newEnt =
            Entity.Companion.create(
                listOf(
                    TrackedQrCode(
                        anchorHandle = anchorHandle,
                        payloadType = payloadType,
                        payload = payload
                    ),
                )
            )

        setTrackableData(newEnt, pose, volume, plane, planeBoundary, isTracked)
        trackedAnchorToEntity[trackableKey] = newEnt
    }

    private fun updateTrackable(
        anchorHandle: Long,
        entityId: Long,
        pose: Pose,
        volume: MRUKNative.Volume?,
        plane: MRUKNative.Plane?,
        planeBoundary: Array<Vector2>?,
        isTracked: Boolean,
    ) {
        // An update for a key that was never added, or was already removed, is ignored.
        trackedAnchorToEntity[getTrackableId(anchorHandle, entityId)]?.let { ent ->
            setTrackableData(ent, pose, volume, plane, planeBoundary, isTracked)
        }
    }

    private fun removeTrackable(anchorHandle: Long, entityId: Long) {
        val trackableId = getTrackableId(anchorHandle, entityId)
        // Removing an unknown key returns without doing anything. A known key is taken out of the
        // map before its entity is destroyed.
        val ent = trackedAnchorToEntity.remove(trackableId) ?: return
        ent.destroy()
    }

    private fun setTrackableData(
        ent: Entity,
        pose: Pose,
        volume: MRUKNative.Volume?,
        plane: MRUKNative.Plane?,
        planeBoundary: Array<Vector2>?,
        isTracked: Boolean
    ) {
        // Transform and TrackingStatus are overwritten on every call. A null volume leaves any
        // earlier MRUKVolume on the entity as it was.
        ent.setComponent(Transform(pose))
        ent.setComponent(TrackingStatus(isTracked))
        volume?.let { v -> ent.setComponent(MRUKVolume(v.min, v.max)) }
        // A plane component is written only when both the plane and its boundary are present.
        if (plane != null && planeBoundary != null) {
            // The boundary array becomes a map from index to point: for example [a, b, c] gives
            // {0: a, 1: b, 2: c}.
            ent.setComponent(
                MRUKPlane(
                    plane.min,
                    plane.max,
                    planeBoundary.withIndex().associateTo(HashMap()) { it.index to it.value }
                )
            )
        }
    }

    public companion object {
        /**
         * Two events with the same anchorHandle but different entityId values produce two separate
         * entries.
         */
        private fun getTrackableId(anchorHandle: Long, entityId: Long): Pair<Long, Long> {
            return Pair(anchorHandle, entityId)
        }
    }
}
