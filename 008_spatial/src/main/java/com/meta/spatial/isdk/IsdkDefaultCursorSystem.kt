/*
 * Draws a laser beam and a cursor quad for each pointer source that reported a hit, using pointer
 * events that IsdkSystem pushes to the observer registered at construction. The observer only
 * queues events. Each execute() call drains the queue into one EntityHitInfo per source entity,
 * carrying selection state, the laser show/hide latch and laser alpha over from the previous
 * frame's map. It then resets three lazily built object pools and borrows quads and boxes from
 * them for this frame's visuals. Every mesh and pool created registers a cleanup in onDestroyWork,
 * which destroy() runs.
 */
package com.meta.spatial.isdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.min
import kotlin.math.pow

/**
 * IsdkDefaultCursorSystem subscribes to pointer events from IsdkSystem and renders a laser and
 * cursor for them.
 *
 * In particular, the cursor and laser will show for far field hovers.
 * The cursor and laser will show differently when far field actuating.
 * The cursor will show differently when near field actuating.
 */
class IsdkDefaultCursorSystem(val ctx: Context, val isdkSystem: IsdkSystem) :
    SystemBase() {

  /**
   * Timestamp of the previous execute() call in milliseconds, used to derive the frame delta for
   * laser fading.
   */
  private var lastTime: Long = System.currentTimeMillis()
  /**
   * Filled by handlePointerEvent between frames and emptied at the end of each execute() loop, so
   * each event is processed once.
   */
  private val eventQueue = ArrayList<PointerEvent>()
  /**
   * Cleanup callbacks collected as pools and meshes are created; destroy() runs them all.
   */
  internal val onDestroyWork = ArrayList<() -> Unit>()

  // Used to determine event type changes
  private data class EntityHitInfo(
      val hitInfo: HitInfo,
      val isSelecting: Boolean,
      val isLaserHidden: Boolean,
      val isHandDevice: Boolean,
      val laserAlpha: Float,
      val unifiedCursorAlpha: Float,
      val sourceOrigin: Pose
  )

  /**
   * Rebuilt every frame from the queued events; the previous frame's copy supplies carried-over
   * state, so an entity with no event in a frame loses its latch, alpha and selection state.
   */
  private val entityHitInfoMap = mutableMapOf<Entity, EntityHitInfo>()

  /**
   * Fields are var so execute() can override alpha and selection after construction when the
   * source is actuated.
   */
  private data class MorphCursorAttributes(
      var finalAlpha: Float,
      var selectionStrength: Float,
      var ringAnimationPercent: Float
  )

  /**
   * Values are packed into the two Vector4 material attributes by drawUnifiedMorphCursor, not
   * passed under their own names.
   */
  private data class UnifiedMorphCursorAttributes(
      var radius: Float,
      var finalAlpha: Float,
      var innerAlpha: Float,
      var blurStrength: Float,
      var selectionStrength: Float,
      var actuationStrength: Float,
      var hoverColor: Float
  )

  /**
   * Distances used by execute(): surfaceOffset shortens the laser before the hit point,
   * originOffset pushes its start away from the source, and the two fade lengths are the hide and
   * show thresholds of the far-field latch.
   */
  data class PerDeviceLaserConfig(
      val surfaceOffset: Float,
      val originOffset: Float,
      val farToNearFadeLength: Float,
      val nearToFarFadeLength: Float,
  )

  /**
   * Per-frame cap on objects borrowed from each pool; further draw requests in that frame are
   * dropped.
   */
  private val maxContactPoints = 4

  private lateinit var cursorPool: IsdkSceneObjectPool
  /**
   * Builds the pool on first call only, so the material is created once and shared by every quad
   * the pool makes.
   */
  private fun getCursorPool(): IsdkSceneObjectPool {
    if (!::cursorPool.isInitialized) {
      val attrs =
          arrayOf(
              SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
              SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4),
          )
      val material =
          SceneMaterial.custom("data/shaders/isdk/cursor_morph", attrs).apply {
            setSortOrder(SortOrder.TRANSLUCENT)
            setBlendMode(BlendMode.TRANSLUCENT)
            setDepthWrite(DepthWrite.DISABLE)
            // Both attributes are overwritten per object in drawMorphCursor, so these are only
            // starting values.
            setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
            setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))
          }
      cursorPool =
          IsdkSceneObjectPool(
              getScene(),
              {
                // Each quad created by the pool queues its own destroy, so meshes made later in
                // the session are still cleaned up.
                SceneMesh.singleSidedQuad(1f, 1f, material).also {
                  onDestroyWork.add { it.destroy() }
                }
              },
              "IsdkCursor")
      onDestroyWork.add { cursorPool.destroy() }
    }
    return cursorPool
  }

  private lateinit var unifiedMorphCursorPool: IsdkSceneObjectPool
  /**
   * Same lazy pattern as getCursorPool but with the unified morph shader, kept in a separate pool
   * so both cursor kinds can appear in one frame.
   */
  private fun getUnifiedMorphCursorPool(): IsdkSceneObjectPool {
    if (!::unifiedMorphCursorPool.isInitialized) {
      val attrs =
          arrayOf(
              SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
              SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4),
          )
      val material =
          SceneMaterial.custom("data/shaders/isdk/cursor_unified_morph", attrs).apply {
            setSortOrder(SortOrder.TRANSLUCENT)
            setBlendMode(BlendMode.TRANSLUCENT)
            setDepthWrite(DepthWrite.DISABLE)
            setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
            setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))
          }
      unifiedMorphCursorPool =
          IsdkSceneObjectPool(
              getScene(),
              {
                SceneMesh.singleSidedQuad(1f, 1f, material).also {
                  onDestroyWork.add { it.destroy() }
                }
              },
              "IsdkCursorUnifiedMorph")
      onDestroyWork.add { unifiedMorphCursorPool.destroy() }
    }
    return unifiedMorphCursorPool
  }

  private lateinit var laserPool: IsdkSceneObjectPool
  private fun getLaserPool(): IsdkSceneObjectPool {
    if (!::laserPool.isInitialized) {
      laserPool =
          IsdkSceneObjectPool(
              getScene(),
              {
                // The box spans z from 0 to 1 and x, y from -1 to 1, so scaling by (width, width,
                // length) yields a beam starting at the object's origin, extending length along
                // local z and 2 × width wide.
                val boxMin = Vector3(-1f, -1f, 0f)
                val boxMax = Vector3(1f, 1f, 1f)
                val attrs =
                    arrayOf(
                        SceneMaterialAttribute("albedoFactor", SceneMaterialDataType.Vector4),
                    )
                // Unlike the cursor pools, a new material is created for every laser box, so each
                // beam's albedoFactor is independent.
                val material =
                    SceneMaterial.custom("data/shaders/isdk/pointerlaser", attrs).apply {
                      setSortOrder(SortOrder.TRANSLUCENT)
                      setBlendMode(BlendMode.TRANSLUCENT)
                      setDepthWrite(DepthWrite.DISABLE)
                    }
                SceneMesh.box(boxMin, boxMax, material).also { onDestroyWork.add { it.destroy() } }
              },
              "IsdkLaser")
      onDestroyWork.add { laserPool.destroy() }
    }
    return laserPool
  }

  /**
   * Cursor size is cursorConfigScale plus cursorConfigDepthScale per unit of head distance, times
   * the multiplier; at head distance 1 that gives (0.00032 + 0.0112) × 1.1 ≈ 0.01267.
   */
  var cursorConfigScale = 0.00032f
  var cursorConfigDepthScale = 0.0112f
  var cursorConfigActuatedRatio = 1f
  var cursorConfigZOffset = 0.01f
  var cursorConfigScaleMultiplier = 1.1f

  // Rotation that turns the direction of `from` into the direction of `to`
  private fun quatFromTo(from: Vector3, to: Vector3): Quaternion {
    // Builds the rotation from the half-angle form: w = 1 + dot and xyz = cross, then normalizes,
    // which gives the shortest-arc rotation between the two directions.
    val fromNorm = from.normalize()
    val toNorm = to.normalize()
    val dot = fromNorm.dot(toNorm)
    val d = dot + 1f
    if (d < 0.00001f) {
      return Quaternion(0f, 180f, 0f)
    } else if (d > 1.99999f) {
      return Quaternion()
    }
    val v = fromNorm.cross(toNorm)
    return Quaternion(d, v.x, v.y, v.z).normalize()
  }

  private fun isHandDevice(controllerEntity: Entity): Boolean {
    // The AvatarAttachment is read through the component pool; only the types "left_hand" and
    // "right_hand" count as hand devices, and a missing attachment means not a hand.
    val componentManager = EntityContext.getComponentManager.invoke()!!
    val attachmentType = componentManager.typeID(AvatarAttachment::class)
    val poolForAvatarAttachment = controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class)
    val avatarAttachment =
        controllerEntity.tryReadIntoComponent(
            poolForAvatarAttachment.borrow(controllerEntity.id), attachmentType)
            as? AvatarAttachment
    if (avatarAttachment == null) return false
    return avatarAttachment.type == "left_hand" || avatarAttachment.type == "right_hand"
  }

  private fun drawUnifiedMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: UnifiedMorphCursorAttributes
  ) {
    // Each call borrows one quad for this frame; once maxContactPoints quads are out, the cursor
    // is skipped without error.
    val p = getUnifiedMorphCursorPool()
    if (p.borrowedCount >= maxContactPoints) {
      return
    }
    val op = p.borrow()
    op.setPosition(point)
    val forward = Vector3.forward
    // The quad is rotated so that its -forward direction lines up with the surface normal.
    val q = quatFromTo(-forward, normal)
    op.setRotationQuat(q)
    op.setScale(Vector3(cursorScale, cursorScale, 1f))

    // The shader reads radius, blur, alpha and selection from u_baseColorFactor and actuation,
    // inner alpha and hover color from u_modmapFactorAlphaCutOff, despite those attribute names.
    val baseColorFactorAttr =
        Vector4(attrs.radius, attrs.blurStrength, attrs.finalAlpha, attrs.selectionStrength)
    val modmapFactorAlphaCutOffAttr =
        Vector4(attrs.actuationStrength, attrs.innerAlpha, attrs.hoverColor, 0f)
    val mat = op.getMaterials()!!.first()
    mat.setAttribute("u_baseColorFactor", baseColorFactorAttr)
    mat.setAttribute("u_modmapFactorAlphaCutOff", modmapFactorAlphaCutOffAttr)
  }

  private fun drawMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: MorphCursorAttributes
  ) {
    val p = getCursorPool()
    if (p.borrowedCount >= maxContactPoints) {
      return
    }
    val op = p.borrow()
    op.setPosition(point)
    val forward = Vector3.forward
    val q = quatFromTo(-forward, normal)
    op.setRotationQuat(q)
    op.setScale(Vector3(cursorScale, cursorScale, 1f))

    // Only the y, z slots of u_baseColorFactor and the x slot of u_modmapFactorAlphaCutOff carry
    // data for this shader; the rest stay zero.
    val baseColorFactorAttr = Vector4(0f, attrs.selectionStrength, attrs.finalAlpha, 0f)
    val modmapFactorAlphaCutOffAttr = Vector4(attrs.ringAnimationPercent, 0f, 0f, 0f)
    val mat = op.getMaterials()!!.first()
    mat.setAttribute("u_baseColorFactor", baseColorFactorAttr)
    mat.setAttribute("u_modmapFactorAlphaCutOff", modmapFactorAlphaCutOffAttr)
  }

  /**
   * Laser RGB colors; the alpha channel comes from the per-entity fading laserAlpha.
   */
  var laserConfigColorNormal = Vector3(1f, 1f, 1f)
  var laserConfigColorActuated = Vector3(0f, 0.12f, 0.47f)
  var laserConfigWidth = 0.0005f
  /**
   * Seconds for the laser alpha to go fully between 0 and 1.
   */
  var laserConfigFadeTime = 0.15f
  /**
   * Upper bound on the drawn laser length regardless of hit distance.
   */
  val laserConfigMaxLength = 0.25f

  private fun drawLaser(
      pointerPose: Pose,
      pointerLength: Float,
      pointerWidth: Float,
      albedoFactor: Vector4
  ) {
    val p = getLaserPool()
    if (p.borrowedCount >= maxContactPoints) {
      return
    }
    val sceneObj = getLaserPool().borrow()
    // The beam is oriented by the source's own rotation passed in pointerPose.
    sceneObj.setPosition(pointerPose.t.x, pointerPose.t.y, pointerPose.t.z)
    sceneObj.setRotationQuat(pointerPose.q)
    sceneObj.setScale(Vector3(pointerWidth, pointerWidth, pointerLength))
    val mat0 = sceneObj.getMaterials()!!.first()
    mat0.setAttribute("albedoFactor", albedoFactor)
  }

  /**
   * Events whose hit distance is Float.MAX_VALUE are not queued, so only sources that actually hit
   * something get visuals.
   */
  private val handlePointerEvent: (PointerEvent) -> Unit = { interactionEvent: PointerEvent ->
    if (interactionEvent.hitInfo.distance != Float.MAX_VALUE) {
      eventQueue.add(interactionEvent)
    }
  }

  private val cursorBitmap: Bitmap

  init {
    // Registering here means events start queuing before the first execute().
    isdkSystem.registerObserver(handlePointerEvent)
    // The default bitmap provided covers most needs. Feel free to replace the "dot_cursor"
    // with alternative cursor shape of your own in the drawable folder.
    val resources = ctx.resources
    val id = resources.getIdentifier("dot_cursor", "drawable", ctx.packageName)
    // Construction throws IllegalArgumentException if the "dot_cursor" drawable cannot be decoded.
    cursorBitmap =
        requireNotNull(BitmapFactory.decodeResource(resources, id)) {
          "BitmapFactory.decodeResource returned null for dot_cursor"
        }
  }

  // Per device interaction specific configs
  var laserConfigHand: PerDeviceLaserConfig = PerDeviceLaserConfig(.05f, .1f, .15f, .2f)
  /**
   * The default config has zero fade lengths, so its laser is hidden only when the hit lies within
   * surfaceOffset (0.05) of the source.
   */
  var laserConfigDefault: PerDeviceLaserConfig = PerDeviceLaserConfig(.05f, 0f, 0f, 0f)

  // Unified cursor params
  var unifiedCursorConfigRadiusLeastPinch: Float = 0.24f
  var unifiedCursorConfigRadiusMostPinch: Float = 0.2f
  private var unifiedCursorConfigHoverStrength: Float = 1.25f
  var unifiedCursorConfigScale: Float = 0.0165f

  /**
   * Per frame: queued events become per-entity state, then that state is drawn into freshly reset
   * pools.
   */
  override fun execute() {
    val currentTime = System.currentTimeMillis()
    // The delta is capped at 0.1 s so a stall cannot jump the laser fade; for example, 250 ms
    // elapsed becomes 0.1 and at most changes alpha by 0.1 / 0.15 ≈ 0.67.
    val dt = ((currentTime - lastTime) * 0.001f).coerceAtMost(0.1f)
    lastTime = currentTime

    // lastTime is updated before this check so re-enabling does not produce one large delta.
    if (!active) return

    // Resetting returns last frame's borrowed objects so only this frame's draws remain visible.
    getCursorPool().reset()
    getUnifiedMorphCursorPool().reset()
    getLaserPool().reset()

    // Snapshot taken before clearing so each event compares against last frame's state; two events
    // for the same entity in one frame both read the old state and the later one wins.
    val entityHitInfoMapLastFrame = entityHitInfoMap.toMap()
    entityHitInfoMap.clear()
    for (event in eventQueue) {
      // Early out
      val CURSOR_DISABLED_BIT = 0x10000
      // Events whose pointerType has the CURSOR_DISABLED_BIT set produce no state and therefore no
      // visuals.
      if ((event.pointerType and CURSOR_DISABLED_BIT) != 0) continue
      val entity = event.source
      val prevHitInfo = entityHitInfoMapLastFrame.get(entity)
      // Select and Unselect set the state; any other event type keeps last frame's value,
      // defaulting to not selecting.
      val isSelecting =
          if (event.type == PointerEventType.Select.id) {
            true
          } else if (event.type == PointerEventType.Unselect.id) {
            false
          } else {
            prevHitInfo?.isSelecting ?: false
          }
      val sourceOrigin = entity.getComponent<Transform>().transform
      // The component lookup runs only when the entity had no state last frame; afterwards the
      // cached result is reused.
      val isHandDevice = prevHitInfo?.isHandDevice ?: isHandDevice(event.source)

      val deviceSpecificConfig = if (isHandDevice) laserConfigHand else laserConfigDefault
      val sourceBehavior = isdkSystem.getInteractionEventSourceBehavior(event)
      var isLaserHidden = true
      var unifiedCursorAlpha = 0f
      when (sourceBehavior) {
        InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE -> {
          // Far field hide and show latch
          val distanceFromSource =
              (sourceOrigin.t.distanceTo(event.hitInfo.point) - deviceSpecificConfig.surfaceOffset)
          // The two thresholds form a hysteresis: with the hand config, an adjusted distance of
          // 0.17 keeps an already hidden laser hidden (0.17 ≤ 0.2) but leaves a shown laser shown
          // (0.17 > 0.15).
          isLaserHidden =
              if (prevHitInfo != null && prevHitInfo.isLaserHidden) {
                // Hidden laser shows again once beyond the near-to-far fade length
                distanceFromSource <= deviceSpecificConfig.nearToFarFadeLength
              } else {
                // Shown laser hides once within the far-to-near fade length
                distanceFromSource <= deviceSpecificConfig.farToNearFadeLength
              }
        }
        // Contact-style sources get the unified cursor instead of the laser; their laser stays
        // hidden and fades out.
        InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE -> {
          unifiedCursorAlpha = 1.0f
        }
        else -> {
          // Not supported
        }
      }
      // A new entity starts directly at its target alpha; a known one moves toward it by dt /
      // fadeTime, e.g. 0.016 / 0.15 ≈ 0.107 per frame, reaching the other end in about ten frames.
      var laserAlpha = prevHitInfo?.laserAlpha ?: if (isLaserHidden) 0f else 1f
      if (isLaserHidden && laserAlpha > 0f) {
        laserAlpha -= (dt / laserConfigFadeTime)
      } else if (!isLaserHidden && laserAlpha < 1f) {
        laserAlpha += (dt / laserConfigFadeTime)
      }
      // Clamping keeps overshooting steps from leaving the 0..1 range.
      laserAlpha = laserAlpha.coerceIn(0f, 1f)
      entityHitInfoMap.put(
          entity,
          EntityHitInfo(
              event.hitInfo,
              isSelecting,
              isLaserHidden,
              isHandDevice,
              laserAlpha,
              unifiedCursorAlpha,
              sourceOrigin))
    }
    eventQueue.clear()

    // Entities without a Controller component, or with the laser disabled on it, get no visuals.
    for ((entity, entityHitInfo) in entityHitInfoMap) {
      val componentManager = EntityContext.getComponentManager.invoke()!!
      val controllerType = componentManager.typeID(Controller::class)
      if (!entity.dataModel.hasKey(entity.id, controllerType)) continue

      // Add laser and cursor visuals
      val controller = entity.getComponent<Controller>()
      val laserEnabled = controller.laserEnabled
      // The Controller is recycled right after its flag is read; it is not used after this point.
      controller.recycle()
      if (!laserEnabled) continue
      val hitInfo = entityHitInfo.hitInfo
      val transform = entity.getComponent<Transform>()
      val sourceOrigin = transform.transform.t
      val sourceToHit = hitInfo.point - sourceOrigin
      val sourceToHitDistance = sourceToHit.length()
      // A zero distance would make the direction division below undefined, so such hits are
      // skipped.
      if (sourceToHitDistance <= 0f) {
        continue
      }
      val sourceToHitDirection = sourceToHit / sourceToHitDistance

      val deviceSpecificConfig =
          if (entityHitInfo.isHandDevice) laserConfigHand else laserConfigDefault

      val laserOriginOffset = sourceToHitDirection * deviceSpecificConfig.originOffset

      // The beam starts originOffset along the hit direction but keeps the source's own
      // orientation.
      val laserPose = Pose(sourceOrigin + laserOriginOffset, transform.transform.q)

      // Scale the laser based on the distance from the cursor
      val laserLength =
          min(
              sourceToHitDistance -
                  deviceSpecificConfig.originOffset -
                  deviceSpecificConfig.surfaceOffset,
              laserConfigMaxLength)

      val isActuated = entityHitInfo.isSelecting

      // Scale the cursor based on the distance from head
      val dstToHead = getHeadPose().t.distanceTo(hitInfo.point)
      // Laser and morph cursor share the same fading alpha, so they appear and disappear together.
      if (entityHitInfo.laserAlpha > 0f) {
        val laserColor = if (isActuated) laserConfigColorActuated else laserConfigColorNormal
        drawLaser(
            laserPose,
            laserLength,
            laserConfigWidth,
            Vector4(laserColor.x, laserColor.y, laserColor.z, entityHitInfo.laserAlpha))
        val cursorScale =
            (if (isActuated) cursorConfigActuatedRatio else 1.0f) *
                (cursorConfigScale + (dstToHead * cursorConfigDepthScale)) *
                cursorConfigScaleMultiplier
        // The cursor is lifted off the surface along the normal by cursorConfigZOffset.
        val cursorPt = hitInfo.point + hitInfo.normal * cursorConfigZOffset
        val cursorAttr = MorphCursorAttributes(entityHitInfo.laserAlpha, 0f, 0f)
        // While selecting, the cursor is forced fully opaque even if the laser is still fading.
        if (isActuated) {
          cursorAttr.finalAlpha = 1f
          cursorAttr.selectionStrength = 1f
        }
        drawMorphCursor(cursorPt, hitInfo.normal, cursorScale, cursorAttr)
      }
      if (entityHitInfo.unifiedCursorAlpha > 0f) {
        val hackDist = -0.04f // HACK
        // d is the source-to-hit distance less 0.005 and hackDist, clamped to 0..15; a distance of
        // 0.1 gives d = 0.055.
        val d =
            ((sourceOrigin - hitInfo.point).length() - 0.005f + hackDist).coerceIn(0.0f, 15.0f)
        var s = 1f
        if (!isActuated) {
          // When not actuated the scale grows with distance via d / 0.1, which is 0.55 for d =
          // 0.055.
          s = MathUtils.lerp(1.0f, 3.0f, d / 0.1f)
        }
        val cursorScale = s * unifiedCursorConfigScale

        val cursorAttr =
            UnifiedMorphCursorAttributes(
                unifiedCursorConfigRadiusLeastPinch, entityHitInfo.unifiedCursorAlpha, 1f, 0f, 0f, 0f, .5f)

        if (isActuated) {
          cursorAttr.blurStrength = 0f
          cursorAttr.radius = unifiedCursorConfigRadiusMostPinch
          cursorAttr.finalAlpha = 1f
          cursorAttr.selectionStrength = 0f
        } else {
          cursorAttr.radius = unifiedCursorConfigRadiusLeastPinch
          cursorAttr.innerAlpha = 1f
          cursorAttr.blurStrength = .9f
          // Alpha falls with the square of distance: at d = 0.055 it is 1 / 1.0² × 0.9 × 1.25 =
          // 1.125, and at d = 0 about 5.56; values above 1 are passed to the shader unclamped.
          cursorAttr.finalAlpha =
              1.0f / ((d + 0.045) * 10.0).pow(2.0).toFloat() * .9f *
                  unifiedCursorConfigHoverStrength
        }

        // Uses a tenth of the morph cursor's surface offset, placing this cursor closer to the
        // surface.
        val cursorPt = hitInfo.point + hitInfo.normal * cursorConfigZOffset * 0.1f
        drawUnifiedMorphCursor(cursorPt, hitInfo.normal, cursorScale, cursorAttr)
      }
    }
  }

  /**
   * When false, execute() returns after updating the timestamp and draws nothing new.
   */
  var active = true
    private set

  // Optional way to turn off input
  fun enableInput(enabled: Boolean) {
    // Turning input off also immediately resets the morph cursor pool if it was ever created.
    active = enabled
    if (!active && ::cursorPool.isInitialized) {
      cursorPool.reset()
    }
  }

  /**
   * Cleanups run after the base class teardown, in the order they were registered.
   */
  override fun destroy() {
    super.destroy()
    for (w in onDestroyWork) {
      w()
    }
  }

  /**
   * The head position used for cursor scaling is the scene viewer's pose.
   */
  private fun getHeadPose(): Pose {
    return getScene().getViewerPose()
  }
}
