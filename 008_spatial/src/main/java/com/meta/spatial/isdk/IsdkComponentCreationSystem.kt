/*
 * Keeps ISDK collider, grab and panel components in step with the Toolkit geometry, Grabbable and
 * Panel components on the same entity. Each run first turns changed Box, RoundedBox, Quad, Plane
 * and Sphere data into ISDK collider sizes and offsets. It then syncs Grabbable settings out to
 * IsdkGrabbable and IsdkGrabConstraints, and copies the ISDK grab state back into Grabbable. Last,
 * it builds ISDK components from ready panel scene objects and adds a grab handle to panels that
 * can be grabbed or resized. All of this works off change queries, so an entity is visited only in
 * a run where one of the watched components changed.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.GrabbableType
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Plane
import com.meta.spatial.toolkit.Quad
import com.meta.spatial.toolkit.RoundedBox
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Sphere

/**
 * Automatically creates ISDK components (IsdkBoxCollider, IsdkSphereCollider, IsdkGrabbable, etc.)
 * when their corresponding Toolkit components (Box, Sphere, Grabbable, Panel, etc.) are added to an entity.
 *
 * Each execution performs two passes:
 * 1. ensureGrabbableComponents(): Detects Toolkit's geometry (Box, RoundedBox, Quad, Plane, Sphere)
 *    and Grabbable components, then creates/updates corresponding ISDK colliders and grab behavior components.
 * 2. ensurePanelComponents(): Creates ISDK components for panels whose PanelSceneObject is available,
 *    and adds grab handles to grabbable or resizable panels.
 *
 * Uses change queries so components are only updated when the source components change.
 * Coordinate transformation: Toolkit uses min/max bounds, ISDK uses size/offset.
 */
class IsdkComponentCreationSystem : SystemBase() {

  /**
   * Declares a dependency on IsdkSystem.
   */
  override fun getDependencies(): SystemDependencies? {
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)))
  }

  /**
   * Public and mutable, so other code can pause the system; while it is false, execute returns
   * before either pass and nothing is created or synced.
   */
  var active: Boolean = true

  /**
   * The geometry and grab pass always runs before the panel pass within one execution.
   */
  override fun execute() {
    if (!active) return
    ensureGrabbableComponents()
    ensurePanelComponents()
  }

  private fun ensureGrabbableComponents() {
    // 1. Box: Convert min/max bounds to size/offset needed by ISDK box colliders.
    // Toolkit uses min/max coordinates, ISDK uses size/offset, so we calculate:
    // - size: distance between max and min corners
    // - offset: midpoint between max and min corners (center of the box)
    // Updates or creates IsdkBoxCollider only when Box component changes.
    @Suppress("DEPRECATION")
    Query.where { changed(Box.id) }
        .eval()
        .forEach { entity ->
          val box = entity.getComponent<Box>()
          // Worked example: min (-0.5, 0, -0.5) and max (0.5, 1, 0.5) give size (1, 1, 1) and
          // offset (0, 0.5, 0).
          val extents = box.max.minus(box.min)
          val offset = (box.max.plus(box.min)).div(2.0f)
          // An existing collider only has its size and offset overwritten, so its other fields are
          // kept; setComponent writes the edited values back onto the entity.
          if (entity.hasComponent<IsdkBoxCollider>()) {
            val col = entity.getComponent<IsdkBoxCollider>()
            col.size = extents
            col.offset = offset
            entity.setComponent(col)
          } else {
            entity.setComponent(IsdkBoxCollider(extents, offset))
          }
        }

    // 2. RoundedBox: Same coordinate conversion as Box (rounded corners not used by ISDK colliders).
    @Suppress("DEPRECATION")
    Query.where { changed(RoundedBox.id) }
        .eval()
        .forEach { entity ->
          val box = entity.getComponent<RoundedBox>()
          val extents = box.max.minus(box.min)
          val offset = (box.max.plus(box.min)).div(2.0f)

          // Box, RoundedBox, Quad and Plane all write the same IsdkBoxCollider, so if several
          // change in one run, the pass that runs later wins.
          if (entity.hasComponent<IsdkBoxCollider>()) {
            val col = entity.getComponent<IsdkBoxCollider>()
            col.size = extents
            col.offset = offset
            entity.setComponent(col)
          } else {
            entity.setComponent(IsdkBoxCollider(extents, offset))
          }
        }

    // 3. Quad: Convert 2D quad bounds to 3D box collider (z=0 for thin box).
    // Quad is a 2D plane, but ISDK colliders are 3D boxes, so we create a flat box with zero depth.
    @Suppress("DEPRECATION")
    Query.where { changed(Quad.id) }
        .eval()
        .forEach { entity ->
          val box = entity.getComponent<Quad>()
          // Only x and y of the Quad bounds are used; for example, min (-1, -0.5) and max (1, 0.5)
          // give size (2, 1, 0) and offset (0, 0, 0).
          val extents2D = box.max.minus(box.min)
          val offset2D = (box.max.plus(box.min)).div(2.0f)
          val size = Vector3(extents2D.x, extents2D.y, 0f)
          val offset = Vector3(offset2D.x, offset2D.y, 0f)
          if (entity.hasComponent<IsdkBoxCollider>()) {
            val col = entity.getComponent<IsdkBoxCollider>()
            col.size = size
            col.offset = offset
            entity.setComponent(col)
          } else {
            entity.setComponent(IsdkBoxCollider(size, offset))
          }
        }

    // 4. Plane: Create a thin box collider for horizontal surfaces.
    // Plane uses width/depth, we add a small height (0.1) so it's not infinitely thin.
    // Position offset is shifted down by half height so the top surface aligns with the plane's position.
    @Suppress("DEPRECATION")
    Query.where { changed(Plane.id) }
        .eval()
        .forEach { entity ->
          val plane = entity.getComponent<Plane>()
          // The size comes only from width and depth, and the offset is fixed; for example, width
          // 2 and depth 3 give size (2, 0.1, 3) with the centre 0.05 below the entity origin.
          val size = Vector3(plane.width, 0.1f, plane.depth)
          val offset = Vector3(0f, -0.05f, 0f) // center the box
          if (entity.hasComponent<IsdkBoxCollider>()) {
            val col = entity.getComponent<IsdkBoxCollider>()
            col.size = size
            col.offset = offset
            entity.setComponent(col)
          } else {
            entity.setComponent(IsdkBoxCollider(size, offset))
          }
        }

    // 5. Sphere: Simple conversion from radius to IsdkSphereCollider
    @Suppress("DEPRECATION")
    Query.where { changed(Sphere.id) }
        .eval()
        .forEach { entity ->
          val sphere = entity.getComponent<Sphere>()
          val radius = sphere.radius
          // The sphere uses its own collider type, so any IsdkBoxCollider already on the entity is
          // left in place.
          if (entity.hasComponent<IsdkSphereCollider>()) {
            val col = entity.getComponent<IsdkSphereCollider>()
            col.radius = radius
            entity.setComponent(col)
          } else {
            entity.setComponent(IsdkSphereCollider(radius))
          }
        }

    // 6. Grabbable: Synchronize Toolkit's Grabbable component with ISDK's grab system.
    // Maps Toolkit GrabbableType to ISDK IsdkGrabMovementType (FACE -> Billboard, PIVOT_Y -> AxialBillboard).
    // Creates/updates both IsdkGrabbable (behavior) and IsdkGrabConstraints (height limits).
    // Pushes enabled state and movement type to ISDK, and reflects the ISDK grab state back to Toolkit.
    // Runs when either the Toolkit Grabbable or the ISDK IsdkGrabbable component changes.
    @Suppress("DEPRECATION")
    Query.where { changed(Grabbable.id).or(changed(IsdkGrabbable.id)) }
        .eval()
        .forEach { entity ->
          if (!entity.hasComponent<Grabbable>()) return@forEach
          // The query also fires when only IsdkGrabbable changes, so the guard above skips
          // entities that have no Toolkit Grabbable to read from.
          val grabbable = entity.getComponent<Grabbable>()

          // This when is an expression, so it must cover every GrabbableType value; a new type
          // needs its own branch here.
          val movementType =
              when (grabbable.type) {
                GrabbableType.FACE -> IsdkGrabMovementType.Billboard
                GrabbableType.PIVOT_Y -> IsdkGrabMovementType.AxialBillboard
              }

          val isCurrentlyGrabbed =
              if (entity.hasComponent<IsdkGrabbable>()) {
                val isdkGrabbable = entity.getComponent<IsdkGrabbable>()
                // The grab state is read before any write, so what is reflected back is the state
                // ISDK reported.
                val grabState = isdkGrabbable.grabState == IsdkGrabState.Grabbed
                // Only update ISDK component if enabled or movementType changed
                if (isdkGrabbable.enabled != grabbable.enabled ||
                    isdkGrabbable.movementType != movementType) {
                  // Writing only on a real difference keeps the ISDK component from being marked
                  // changed on every run, which would otherwise set off this query again.
                  isdkGrabbable.enabled = grabbable.enabled
                  isdkGrabbable.movementType = movementType
                  entity.setComponent(isdkGrabbable)
                }
                // isdkGrabbable is not used after this call; only the captured grabState flows on.
                isdkGrabbable.recycle()

                grabState
              } else {
                // A newly created grabbable cannot be grabbed yet, so false is reported.
                // billboardOrbitMinDistance is set only here, and later syncs never change it.
                entity.setComponent(
                    IsdkGrabbable(
                        enabled = grabbable.enabled,
                        movementType = movementType,
                        billboardOrbitMinDistance = 0.15f,
                    )
                )

                false
              }

          if (entity.hasComponent<IsdkGrabConstraints>()) {
            val isdkGrabConstraints = entity.getComponent<IsdkGrabConstraints>()
            // The height limits are packed as x = minHeight and y = maxHeight.
            val newMinMax = Vector2(grabbable.minHeight, grabbable.maxHeight)
            if (isdkGrabConstraints.verticalMinMax != newMinMax) {
              isdkGrabConstraints.verticalMinMax = newMinMax
              entity.setComponent(isdkGrabConstraints)
            }
          } else {
            entity.setComponent(
              IsdkGrabConstraints(
                verticalMinMax = Vector2(grabbable.minHeight, grabbable.maxHeight),
              )
            )
          }

          // Sync back from ISDK: update Toolkit Grabbable component if needed to reflect current grab state
          val currentGrabbed = isCurrentlyGrabbed && grabbable.enabled
          // For example, ISDK reports Grabbed but Toolkit has enabled = false, so isGrabbed is
          // cleared. Once the two values agree, this check stops further writes.
          if (grabbable.isGrabbed != currentGrabbed) {
            grabbable.isGrabbed = currentGrabbed
            entity.setComponent(grabbable)
          }
          // Every path that reads grabbable ends here, after the last use of it.
          grabbable.recycle()
        }
  }

  /**
   * Creates ISDK components for panels once their PanelSceneObject is available, and adds
   * grab handles to panels that are grabbable or resizable.
   */
  private fun ensurePanelComponents() {
    // has(Panel.id) drops entities whose change was the removal of Panel, so the lookups below
    // only see live panels.
    @Suppress("DEPRECATION")
    val panelQuery =
        Query.where { changed(Panel.id).and(has(Panel.id)) }

    panelQuery.eval().forEach { entity ->
      // Get the panel's SceneObject and create the ISDK components from it
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      // If the scene object is not ready yet, getNow(null) yields null and the entity is skipped.
      // It is tried again only when the query selects it in a later run.
      val so = sceneObjectSystem.getSceneObject(entity)
      if (so != null) {
        val panelSO = so.getNow(null)
        if (panelSO != null) {
          // The cast assumes that a Panel entity's scene object is always a PanelSceneObject.
          (panelSO as PanelSceneObject).createIsdkComponents(entity)
        }
      }
    }

    // Create grab handles only when IsdkGrabbable or IsdkPanelResize is present
    @Suppress("DEPRECATION")
    val grabbablePanelQuery =
        Query.where {
          // Selects entities where Panel, IsdkGrabbable or IsdkPanelResize changed and that have a
          // Panel together with at least one of the other two.
          changed(Panel.id, IsdkGrabbable.id, IsdkPanelResize.id).and(has(Panel.id, IsdkGrabbable.id)
            .or(has(Panel.id, IsdkPanelResize.id)))
        }
    grabbablePanelQuery.eval().forEach { entity ->
      if (!entity.hasComponent<IsdkPanelGrabHandle>()) {
        // A handle is only ever added here: an existing one is left as it is, and none is removed
        // if the grab or resize component goes away.
        entity.setComponent(
          IsdkPanelGrabHandle()
        )
      }
    }
  }
}
