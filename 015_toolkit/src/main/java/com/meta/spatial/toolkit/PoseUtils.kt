package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3

/** Computes the pose of [child] relative to the absolute transform of the [parent] entity. */
public fun getRelativePose(parent: Entity, child: Pose): Pose {
    return getRelativePose(getAbsoluteTransform(parent), child)
}

/**
 * Computes relative pose = parent⁻¹∘child.
 */
public fun getRelativePose(parent: Pose, child: Pose): Pose {
    // Invert once so that both the translation and the rotation below compose inverse(parent) with
    // child.
    val thisPose = parent.inverse()
    val tq = thisPose.q
    val tt = thisPose.t
    val tqx = tq.x
    val tqy = tq.y
    val tqz = tq.z
    val tqw = tq.w
    val tvx = tt.x
    val tvy = tt.y
    val tvz = tt.z
    val pq = child.q
    val pt = child.t
    val pqx = pq.x
    val pqy = pq.y
    val pqz = pq.z
    val pqw = pq.w
    val pvx = pt.x
    val pvy = pt.y
    val pvz = pt.z

    // ix..iw is tq·(pvx,pvy,pvz,0), and multiplying by the conjugate below rotates the child
    // translation by tq. For example, an unrotated parent at (1,0,0) and a child at (3,0,0) give t
    // = (3,0,0) + (-1,0,0) = (2,0,0).
    val ix = tqw * pvx + tqy * pvz - tqz * pvy
    val iy = tqw * pvy + tqz * pvx - tqx * pvz
    val iz = tqw * pvz + tqx * pvy - tqy * pvx
    val iw = -tqx * pvx - tqy * pvy - tqz * pvz

    // The rotation is the Hamilton product tq·pq, and its first component is the scalar part.
    return Pose(
        t =
            Vector3(
                ix * tqw + iw * -tqx + iy * -tqz - iz * -tqy + tvx,
                iy * tqw + iw * -tqy + iz * -tqx - ix * -tqz + tvy,
                iz * tqw + iw * -tqz + ix * -tqy - iy * -tqx + tvz,
            ),
        q =
            Quaternion(
                -tqx * pqx - tqy * pqy - tqz * pqz + tqw * pqw,
                tqx * pqw + tqy * pqz - tqz * pqy + tqw * pqx,
                -tqx * pqz + tqy * pqw + tqz * pqx + tqw * pqy,
                tqx * pqy - tqy * pqx + tqz * pqw + tqw * pqz,
            ),
    )
}

/** Computes the relative pose of the child entity in terms of the given parent entity. */
public fun getRelativePose(parent: Entity, child: Entity): Pose {
    // Get the relative pose between the child and the parent
    // (effectively calculates Pose = B⁻¹∘A)
    val parentTransform = getAbsoluteTransform(parent)
    val childTransform = getAbsoluteTransform(child)
    return getRelativePose(parentTransform, childTransform)
}

/**
 * Re-parents a child entity to a new parent while keeping the child's world transform intact.
 * This effectively reparents the child in world coordinates.
 */
public fun reparentChildInWorldCoordinates(parent: Entity, child: Entity) {
    // This must run before the components change, because it reads the child's current world pose
    // through its old parent chain.
    val relativePose = getRelativePose(parent, child)

    child.setComponent(Transform(relativePose))
    child.setComponent(TransformParent(parent))
}

/**
 * Gets the absolute transform of a entity by traversing up its parent hierarchy and accumulating
 * transforms. Returns the absolute transform as a Pose, or an identity Pose for the null entity.
 */
public fun getAbsoluteTransform(entity: Entity): Pose {
    // The null entity yields identity, so a null parent leaves the child's world pose unchanged in
    // getRelativePose.
    if (entity == Entity.nullEntity()) {
        return Pose()
    }

    // Start with the current entity's transform
    val currTransform = entity.getComponent<Transform>()
    var currEntity = entity

    // Traverse up the hierarchy while there's a parent
    while (currEntity.hasComponent<TransformParent>()) {
        // Get parent entity from TransformParent component
        val parentEntity = currEntity.getComponent<TransformParent>().entity

        // A TransformParent that points at the null entity ends the chain, the same as having no
        // parent.
        if (parentEntity == Entity.nullEntity()) {
            break
        }

        // Get parent's transform
        val parentTransform = parentEntity.getComponent<Transform>()

        // Combine transforms (parent * child)
        val thisPose = parentTransform.transform
        val p = currTransform.transform
        val tq = thisPose.q
        val tt = thisPose.t
        val tqx = tq.x
        val tqy = tq.y
        val tqz = tq.z
        val tqw = tq.w
        val tvx = tt.x
        val tvy = tt.y
        val tvz = tt.z
        val pq = p.q
        val pt = p.t
        val pqx = pq.x
        val pqy = pq.y
        val pqz = pq.z
        val pqw = pq.w
        val pvx = pt.x
        val pvy = pt.y
        val pvz = pt.z

        // Each step prepends the parent, so after the loop the pose is root∘…∘parent∘entity, which
        // maps the entity's local frame to world.
        val ix = tqw * pvx + tqy * pvz - tqz * pvy
        val iy = tqw * pvy + tqz * pvx - tqx * pvz
        val iz = tqw * pvz + tqx * pvy - tqy * pvx
        val iw = -tqx * pvx - tqy * pvy - tqz * pvz

        currTransform.transform =
            Pose(
                t =
                    Vector3(
                        ix * tqw + iw * -tqx + iy * -tqz - iz * -tqy + tvx,
                        iy * tqw + iw * -tqy + iz * -tqx - ix * -tqz + tvy,
                        iz * tqw + iw * -tqz + ix * -tqy - iy * -tqx + tvz,
                    ),
                q =
                    Quaternion(
                        -tqx * pqx - tqy * pqy - tqz * pqz + tqw * pqw,
                        tqx * pqw + tqy * pqz - tqz * pqy + tqw * pqx,
                        -tqx * pqz + tqy * pqw + tqz * pqx + tqw * pqy,
                        tqx * pqy - tqy * pqx + tqz * pqw + tqw * pqz,
                    ),
            )

        currEntity = parentEntity
    }

    return currTransform.transform
}
