package com.meta.spatial.toolkit

import android.net.Uri

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.SortOrder

class AvatarSystem : SystemBase() {
  /**
   * Maps each attachment entity to the child entity made for it, so a later change can destroy the
   * old child.
   */
  private val createdUserEntities_ = HashMap<Entity, Entity>()
  /**
   * Controller children whose materials still need masking; an entry leaves only after its scene
   * object is available.
   */
  private val controllersToFix_ = HashSet<Entity>()
  private var showControllers_ = true
  private var showHands_ = true
  /**
   * When true, the next execute visits every entity with a Controller instead of only changed
   * ones; it starts true so the first pass syncs all of them.
   */
  private var dirty_ = true
  private var useNewControllerTransform: Boolean? = null

  /**
   * The result is cached on the first call; if getScene() is null then, false is cached and never
   * rechecked.
   */
  private fun shouldUseNewControllerTransform(): Boolean {
    if (useNewControllerTransform == null) {
      val scene = getScene()
      useNewControllerTransform = scene?.getRuntimeName() == GraphicsRuntimeName.MHE
    }
    return useNewControllerTransform ?: false
  }

  /**
   * With the new transform, left and right mirror each other in x offset and yaw; otherwise both
   * sides share one pose.
   */
  private fun getLeftControllerTransform() =
      if (shouldUseNewControllerTransform()) {
        Transform(Pose(Vector3(-0.006f, -0.03f, -0.04f), Quaternion(62f, 174f, 0f)))
      } else {
        Transform(Pose(Vector3(0.0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
      }

  private fun getRightControllerTransform() =
      if (shouldUseNewControllerTransform()) {
        Transform(Pose(Vector3(0.006f, -0.03f, -0.04f), Quaternion(62f, -174f, 0f)))
      } else {
        Transform(Pose(Vector3(0.0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
      }

  override fun execute() {
    val query = Query.where { changed(AvatarAttachment.id) }
    for (ent in query.eval()) {
      if (!ent.isLocal()) {
        continue
      }
      val att = ent.getComponent<AvatarAttachment>()
      if (att.type == "eye_gaze") {
        att.recycle()
        continue
      }
      val ent2 = Entity.create(listOf(TransformParent(ent), Named(att.type)))
      // Destroying the previous child before replacing the entry keeps repeated changes from
      // leaving extra children parented to the entity.
      createdUserEntities_.get(ent)?.destroy()
      createdUserEntities_.put(ent, ent2)
      when (att.type) {
        "left_controller" -> {
          ent2.setComponents(
              listOf(
                  getLeftControllerTransform(),
                  Mesh(Uri.parse("gfx:///model_fb/controller/left"), MeshCollision.NoCollision),
              ))
          val ctl = ent.tryGetComponent<Controller>()
          // Visible is added only if the source has a Controller; without it the sync loop below
          // never touches this child.
          ctl?.let { ent2.setComponent(Visible(it.isActive && showControllers_)) }
          controllersToFix_.add(ent2)
        }
        "right_controller" -> {
          ent2.setComponents(
              listOf(
                  getRightControllerTransform(),
                  Mesh(Uri.parse("gfx:///model_fb/controller/right"), MeshCollision.NoCollision),
              ))
          val ctl = ent.tryGetComponent<Controller>()
          ctl?.let { ent2.setComponent(Visible(it.isActive && showControllers_)) }
          controllersToFix_.add(ent2)
        }
        "body" ->
            ent2.setComponents(
                listOf(
                    Transform(),
                    Mesh(Uri.parse("mesh://box"), MeshCollision.NoCollision),
                    Box(Vector3(-0.15f, -0.5f, -0.08f), Vector3(0.15f, 0f, 0.08f)),
                    CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                ))
        "head" ->
            ent2.setComponents(
                listOf(
                    Transform(),
                    Mesh(Uri.parse("mesh://box"), MeshCollision.NoCollision),
                    Box(Vector3(-0.075f, -0.01f, -0.055f), Vector3(0.075f, 0.18f, 0.055f)),
                    CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                ))
      }
      // Hand and unknown types still get a child holding only a parent and a name.
      att.recycle()
    }

    val query2 =
        if (dirty_) Query.where { has(Controller.id) } else Query.where { changed(Controller.id) }
    for (ent in query2.eval()) {
      val ctl = ent.getComponent<Controller>()
      val shape = createdUserEntities_.get(ent)
      val visible = shape?.tryGetComponent<Visible>()
      // This runs for remote entities too, before the local check, and only updates shapes that
      // already carry Visible.
      if (visible != null && shape != null) {
        shape.setComponent(Visible(ctl.isActive && showControllers_))
      }
      if (!ent.isLocal()) {
        continue
      }
      val attachment = ent.tryGetComponent<AvatarAttachment>() ?: continue
      val visibility = ent.tryGetComponent<Visible>()
      var shouldShow = false

      when (attachment.type) {
        "left_controller" -> {
          shouldShow = showControllers_
        }
        "right_controller" -> {
          shouldShow = showControllers_
        }
        "left_hand" -> {
          shouldShow = showHands_
        }
        "right_hand" -> {
          shouldShow = showHands_
        }
        else -> continue
      }

      // A missing Visible reads as null, which never equals a Boolean, so the component is added;
      // matching values cause no write.
      if (visibility?.isVisible != shouldShow) {
        ent.setComponent(Visible(shouldShow))
      }
    }
    // Cleared only after the full pass, so one flag change resyncs every controller exactly once.
    dirty_ = false

    // Once a controller's scene object exists, mask out its battery indicator materials
    val it = controllersToFix_.iterator()
    while (it.hasNext()) {
      val entity = it.next()
      val soSys = systemManager.findSystem<SceneObjectSystem>()
      // getNow(null) yields null while loading, so the entity stays queued and is retried on the
      // next execute.
      val so = soSys.getSceneObject(entity)?.getNow(null)
      if (so != null) {
        so.mesh?.let { mesh ->
          so.getMaterials()?.let { materials ->
            for (i in 0 until materials.size) {
              val mName = mesh.getMaterialName(i)
              if (mName.contains("batteryIndicator", ignoreCase = true)) {
                // Exceptions from setting these attributes are swallowed, and the entity is still
                // dequeued.
                try {
                  materials[i].setSortOrder(SortOrder.MASKED)
                  materials[i].setAttribute("alphaParams", Vector4(1f, 1f, 0f, 0f))
                  materials[i].setAttribute("albedoFactor", Vector4(0f, 0f, 0f, 0f))
                } catch (e: Exception) {}
              }
            }
          }
        }
        // Dequeued once the scene object exists, even if it had no mesh or materials.
        it.remove()
      }
    }
  }

  override fun delete(entity: Entity) {
    // Drops the mapping and any queued child for the deleted source; the child itself is not
    // destroyed here.
    createdUserEntities_.remove(entity)?.let { controllersToFix_.remove(it) }
  }

  fun setShowControllers(showControllers: Boolean = true) {
    // Only a real change sets dirty_; for example, calling setShowControllers(false) while it is
    // already false leaves it unchanged.
    dirty_ = dirty_ || (showControllers_ != showControllers)
    showControllers_ = showControllers
  }

  fun setShowHands(showHands: Boolean = true) {
    dirty_ = dirty_ || (showHands_ != showHands)
    showHands_ = showHands
  }

  override fun getDependencies(): SystemDependencies? {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(PlayerBodyAttachmentSystem::class)),
        mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)),
    )
  }
}
