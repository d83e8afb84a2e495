package com.meta.spatial.toolkit

import android.content.Context
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneMesh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToolkitFeature(
    val glXFManager: GLXFManager,
    private val spatial: SpatialInterface,
    private val systemManager: SystemManager,
    private val ctx: Context,
) : SpatialFeature {

  /**
   * The constructor installs these systems on the system manager itself, apart from the lists
   * returned by the register methods below.
   */
  init {
    systemManager.setEarlySystems(
        listOf(
            RunMainThreadWorkItemsSystem(spatial),
            NetworkingTickSystem(spatial),
            TickControllerSystem(spatial),
        )
    )

    systemManager.setLateSystems(
        listOf(
            DeleteEntitiesSystem(),
            ResetDataModelSystem(spatial),
        )
    )
  }

  /**
   * The same SceneObjectSystem is registered for Mesh and Panel and passed to MeshManager, so
   * meshes the manager creates land in that system. The scene!! dereference throws a
   * NullPointerException if the system manager has no scene yet.
   */
  override fun earlySystemsToRegister(): List<SystemBase> {
    val sceneObjectSystem = SceneObjectSystem()
    sceneObjectSystem.registerComponentType(Mesh.id)
    sceneObjectSystem.registerComponentType(Panel.id)
    // Each key is a mesh URI and each lambda builds that mesh synchronously for the entity, using
    // the creator functions defined below.
    val meshManager =
        MeshManager(
            systemManager.scene!!,
            hashMapOf(
                Pair("mesh://plane") { entity -> createPlaneMesh(entity, ctx) },
                Pair("mesh://sphere") { entity -> createSphereMesh(entity, ctx) },
                Pair("mesh://box") { entity -> createBoxMesh(entity, ctx) },
                Pair("mesh://roundedbox") { entity -> createRoundedBoxMesh(entity, ctx) },
                Pair("mesh://dome") { entity -> createDomeMesh(entity, ctx) },
                Pair("mesh://axis") { entity -> createAxisMesh(entity, ctx) },
                Pair("mesh://skybox") { entity -> createSkyBoxMesh(entity, ctx) },
                Pair("mesh://quad") { entity -> createQuadMesh(entity, ctx) },
            ),
            sceneObjectSystem,
        )
    // 3D text is built off the main thread, so its mesh is set on the scene object once ready.
    meshManager.registerAsyncMeshCreator(Text3D.BASE_URI) { entity, uri ->
      withContext(Dispatchers.Default) { Text3DMeshCreator.createText3DMesh(entity, uri, ctx) }
    }
    // MeshCreationSystem and MeshCacheSweepSystem both work on the meshManager built above.
    return listOf(
        sceneObjectSystem,
        ProcessListenersSystem(spatial),
        PlayerBodyAttachmentSystem(),
        AvatarSystem(),
        MeshCreationSystem(meshManager),
        MeshCacheSweepSystem(meshManager),
        PanelDimensionsSystem(),
        PanelCreationSystem(hashMapOf()),
    )
  }

  override fun systemsToRegister(): List<SystemBase> {
    return listOf(
        PanelClickSystem(),
        MeshMaterialOverridesSystem(),
        GrabbableSystem(),
        GrabbableFollowableSystem(),
        FollowableSystem(),
        VisibleSystem(),
        ScaleSystem(),
        CreatorVisibilitySystem(),
        AudioSystem(),
        MicrogesturesSystem(),
        LightSystem(),
        ProjectionLightSystem(),
        InteractivityInputSystem(),
        TickDataModelSystem(spatial),
    )
  }

  override fun lateSystemsToRegister(): List<SystemBase> {
    return listOf(
        SceneUpdateTickTimeSystem(spatial),
        TickAnimationSystem(spatial),
        GLXFEntityDeletionSystem(glXFManager),
        TickTransformSystem(spatial),
        ResolveInputSystem(),
    )
  }

  /**
   * The filter drops every Transform registration and exactly one is appended, so the result
   * always holds a single Transform entry with SendRate.LOW.
   */
  override fun componentsToRegister(): List<ComponentRegistration> {
    // Replace the generated [Transform] registration with one using a low send rate
    return ToolkitComponentRegistrations.all().filter { it.clazz != Transform::class } +
        listOf(ComponentRegistration.createConfig<Transform>(Transform.Companion, SendRate.LOW))
  }

  /** Clears the scene texture cache once spatial has shut down. */
  override fun onSpatialShutdown() {
    Material.clearSceneTextureCache()
  }

  /**
   * Returns the entity's existing component of type T. Otherwise it builds one with factoryFn,
   * stores it on the entity before returning it, and so later reads find the same component.
   */
  private inline fun <reified T : ComponentBase> Entity.getOrCreateComponent(
      factoryFn: () -> T
  ): T {
    return this.tryGetComponent<T>() ?: factoryFn().also { this.setComponent(it) }
  }

  /**
   * Throws a RuntimeException when the component is missing, naming the type, entity id and
   * context, so mesh creation fails for that entity instead of using defaults.
   */
  private inline fun <reified T : ComponentBase> Entity.requireComponentForMesh(
      context: String
  ): T {
    val msg =
        "component [${T::class.qualifiedName}] not found for entity ${this.id} during ${context}. Entity ${this.id} requires component ${T::class.qualifiedName} to be set on the same entity. Make sure component ${T::class.qualifiedName} is set on the entity before the next system tick. Entity Log: ${this.toString()}"
    return this.tryGetComponent<T>() ?: throw RuntimeException(msg)
  }

  /**
   * Creates a thin box lying flat below the entity's origin.
   *
   * It sizes the plane using the [Plane] component. It also looks for a [Material] component on the
   * passed in entity. This is used to determine the color, texture, etc of the mesh.
   */
  private fun createPlaneMesh(entity: Entity, ctx: Context): SceneMesh {
    val plane = entity.requireComponentForMesh<Plane>("Plane mesh creation")
    val material = entity.getOrCreateComponent<Material>{ Material() }
    // Width 2 and depth 4 give x from -1 to 1 and z from -2 to 2, with the top face at y = 0 and
    // the bottom at y = -0.1.
    val sceneMesh =
        SceneMesh.box(
            -plane.width / 2.0f,
            -0.1f,
            -plane.depth / 2.0f,
            plane.width / 2.0f,
            0.0f,
            plane.depth / 2.0f,
            material.generateSceneMaterial(entity, ctx),
        )
    // Components are recycled only after every field is read and the scene material is generated
    // from them.
    plane.recycle()
    material.recycle()
    return sceneMesh
  }

  /**
   * Creates a sphere mesh.
   *
   * It sizes the sphere using the [Sphere] component. It also looks for a [Material] component on
   * the passed in entity. This is used to determine the color, texture, etc of the mesh.
   */
  private fun createSphereMesh(entity: Entity, ctx: Context): SceneMesh {
    // Only the radius is read. A Material is created and set on the entity if none exists.
    val sphere = entity.requireComponentForMesh<Sphere>("Sphere mesh creation")
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh = SceneMesh.sphere(sphere.radius, material.generateSceneMaterial(entity, ctx))
    sphere.recycle()
    material.recycle()
    return sceneMesh
  }

  /**
   * No shape component is required; the sizes 1.0 and 0.1 are fixed, and only a Material is read
   * or created.
   */
  private fun createAxisMesh(entity: Entity, ctx: Context): SceneMesh {
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh = SceneMesh.axis(1.0f, 0.1f, material.generateSceneMaterial(entity, ctx))
    material.recycle()
    return sceneMesh
  }

  private fun createBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val box = entity.requireComponentForMesh<Box>("Box mesh creation")
    // min and max are taken before the component is recycled at the end of the method.
    val min = box.min
    val max = box.max
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh =
        SceneMesh.box(
            min.x, min.y, min.z, max.x, max.y, max.z, material.generateSceneMaterial(entity, ctx))
    box.recycle()
    material.recycle()
    return sceneMesh
  }

  private fun createQuadMesh(entity: Entity, ctx: Context): SceneMesh {
    val quad = entity.requireComponentForMesh<Quad>("Quad mesh creation")
    // Only x and y of min and max are used. For example, min (-1, -0.5, 3) becomes (-1, -0.5, 0),
    // so the quad always lies in the z = 0 plane.
    val min = quad.min
    val max = quad.max
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh =
        SceneMesh.quad(
            Vector3(min.x, min.y, 0f),
            Vector3(max.x, max.y, 0f),
            material.generateSceneMaterial(entity, ctx),
        )
    quad.recycle()
    material.recycle()
    return sceneMesh
  }

  private fun createRoundedBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    // RoundedBox passes min, max and radius unchanged to SceneMesh.roundedBox.
    val box = entity.requireComponentForMesh<RoundedBox>("RoundedBox mesh creation")
    val min = box.min
    val max = box.max
    val radius = box.radius
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh =
        SceneMesh.roundedBox(min, max, radius, material.generateSceneMaterial(entity, ctx))
    box.recycle()
    material.recycle()
    return sceneMesh
  }

  private fun createDomeMesh(entity: Entity, ctx: Context): SceneMesh {
    val dome = entity.requireComponentForMesh<Dome>("Dome mesh creation")
    val material = entity.getOrCreateComponent<Material> { Material() }
    // Only the dome radius is read from the Dome component before it is recycled.
    val sceneMesh = SceneMesh.dome(dome.radius, material.generateSceneMaterial(entity, ctx))
    dome.recycle()
    material.recycle()
    return sceneMesh
  }

  /**
   * The skybox takes no shape component; its size is the fixed 950.0f, and only the Material is
   * read or created.
   */
  private fun createSkyBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val material = entity.getOrCreateComponent<Material> { Material() }
    val sceneMesh = SceneMesh.skybox(950.0f, material.generateSceneMaterial(entity, ctx))
    material.recycle()
    return sceneMesh
  }
}
