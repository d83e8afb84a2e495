package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Color4

/** Add name component to entity */
fun Entity.addName(name: String): Entity {
  this.setComponent(Named(name))
  return this
}

/** Create entity from a GLB mesh */
fun Entity.Companion.fromGLB(mesh: Mesh, transform: Transform, vararg components: ComponentBase) =
    Entity.create(mesh, transform, *components)

/** Create entity from a mesh and material */
fun Entity.Companion.fromMeshAndMaterial(
    mesh: Mesh,
    material: Material,
    transform: Transform,
    vararg components: ComponentBase,
) = Entity.create(mesh, material, transform, *components)

/**
 * Create a box entity
 *
 * @param length Length of the box
 * @param transform Transform of the box
 * @param material Material of the box
 */
fun Entity.Companion.fromBox(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  // A null material becomes a new white Material on every call. Nothing is shared between
  // entities.
  val m = material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  val mesh = Mesh(Uri.parse("mesh://box"))
  val box = Box(length)
  return Entity.create(m, mesh, box, transform, *components)
}

/**
 * Create a sphere entity
 *
 * @param length Length of the sphere
 * @param transform Transform of the sphere
 * @param material Material of the sphere
 */
fun Entity.Companion.fromSphere(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  val m = material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  val mesh = Mesh(Uri.parse("mesh://sphere"))
  val sphere = Sphere(length)
  return Entity.create(m, mesh, sphere, transform, *components)
}

/** Create entity from a PanelRegistry */
fun Entity.Companion.fromPanelRegistry(
    registry: PanelRegistration,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // The entity reuses the registration id instead of allocating a new one. The panel component is
  // added first, followed by the transform and the extra components.
  val obj = Entity(registry.registrationId)
  return obj.setComponents(listOf(registry.panelComponent(), transform, *components))
}

/**
 * This overload creates a new entity. The overload below writes the components onto the entity
 * with the given id instead.
 */
fun Entity.Companion.createPanelEntity(
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  return Entity.create(listOf(Panel(panelId), transform, *components))
}

fun Entity.Companion.createPanelEntity(
    entityId: Int,
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // Unlike the overload above, no new entity is created here; components go onto Entity(entityId).
  return Entity(entityId).setComponents(listOf(Panel(panelId), transform, *components))
}
