/*
 * Each frame, turns every local, active controller into scene input. A short direct-touch probe
 * runs first; if it hits nothing, a longer pointing ray is cast, its hit gets a cursor quad, and
 * the scene and a state machine receive the event. All controllers are skipped while the
 * locomotion system reports them in use. Cursor quads are written into fixed slots of one shared
 * triangle mesh, which is uploaded once per frame to a single cursor scene object created on the
 * first execute.
 */
package com.meta.spatial.vr

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.spatial.core.BuiltQuery
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.TriangleMesh
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.min

@Deprecated(
    "This system is deprecated and has been replaced by IsdkSystem. To use this system instead, change the inputSystemType argument on VrFeature."
)
/**
 * The locomotion system gates input and receives pointer results; the context loads the cursor
 * bitmap at construction, which throws if decoding returns null.
 */
class InputSystem(val locomotionSystem: LocomotionSystem, val ctx: Context) : SystemBase() {
  var active: Boolean = true
    private set

  var directInputEnabled: Boolean = true
    private set

  /**
   * Length of the pointing ray along the controller's local +z axis; surfaces farther away are not
   * hit, though the drawn laser is clamped to 0.25.
   */
  var maxPointerDistance: Float = 5.0f

  /**
   * Masked to the touching hand's side, these bits are reported as pressed when a direct-touch hit
   * is closer than half the probe length.
   */
  var touchButtons: Int = ButtonBits.buttonTriggerL or ButtonBits.buttonTriggerR
  /**
   * Holding any of these bits scales the cursor by cursorActuatedRatio and makes it opaque; the
   * mask is also handed to the state machine.
   */
  var selectButtons: Int =
      ButtonBits.buttonA or
          ButtonBits.buttonX or
          ButtonBits.buttonTriggerL or
          ButtonBits.buttonTriggerR

  private val inputStateMachine = InputStateMachine()
  /**
   * Each slot uses 4 vertices and 12 indices, so the mesh holds 80 vertices and 240 indices; hits
   * beyond 20 in a frame are dropped.
   */
  private val maxContactPoints = 20
  /**
   * Slot count from the last frame that drew any hits, so slots left unused this frame can be
   * blanked.
   */
  private var lastContactPoints = 0
  private val cursorTexture =
      BitmapFactory.decodeResource(ctx.resources, R.drawable.dot_cursor)
          ?: throw IllegalArgumentException("BitmapFactory.decodeResource returned null for dot_cursor")
  private val triMesh =
      TriangleMesh(
          numberVertices = 4 * maxContactPoints,
          numberOfIndices = 12 * maxContactPoints,
          materialRanges = intArrayOf(0, 12 * maxContactPoints),
          materials =
              arrayOf(
                  SceneMaterial(
                      SceneTexture(cursorTexture),
                      AlphaMode.TRANSLUCENT_POST,
                      SceneMaterial.UNLIT_SHADER)))

  /**
   * Runs before cursorMesh is built, so the mesh starts with every slot blank: zero positions, +z
   * normals, unit-square UVs, all-bits-set colour and all-zero, degenerate indices.
   */
  init {
    for (i in 0 until maxContactPoints) {
      triMesh.updateGeometry(
          i * 4,
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
          floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f),
          intArrayOf(-1, -1, -1, -1),
      )
      triMesh.updatePrimitives(
          i * 12,
          intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
      )
    }
  }
  private var cursorMesh = SceneMesh.fromTriangleMesh(triMesh, false)
  private var cursor: SceneObject? = null

  // QUERIES
  val preBuiltQuery: BuiltQuery =
      Query.where { has(Controller.id) }.filter { isLocal().and(by(Controller.isActiveData).isEqualTo(true)) }.build()
  /**
   * Reads AvatarAttachment into a pooled instance; true for type "right_controller" or
   * "right_hand", false when the entity has no attachment.
   */
  private fun isRightControllerOrRightHand(controllerEntity: Entity): Boolean {
    val colMan = EntityContext.getComponentManager()!!
    val typeId = colMan.typeID(AvatarAttachment::class)

    val borrowedAvatarAttachment =
        controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class).borrow(controllerEntity.id)

    return (controllerEntity.tryReadIntoComponent(borrowedAvatarAttachment, typeId)
        as? AvatarAttachment)?.let { avatarAttachment ->
      return avatarAttachment.type == ("right_controller") || avatarAttachment.type == ("right_hand")
    } ?: false
  }

  private fun isLeftHand(controllerEntity: Entity): Boolean {
    val colMan = EntityContext.getComponentManager()!!
    val typeId = colMan.typeID(AvatarAttachment::class)

    val borrowedAvatarAttachment =
        controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class).borrow(controllerEntity.id)

    return (controllerEntity.tryReadIntoComponent(borrowedAvatarAttachment, typeId)
        as? AvatarAttachment)?.let { avatarAttachment ->
      return avatarAttachment.type == ("left_hand")
    } ?: false
  }

  private fun isRightHand(controllerEntity: Entity): Boolean {
    val colMan = EntityContext.getComponentManager()!!
    val typeId = colMan.typeID(AvatarAttachment::class)

    val borrowedAvatarAttachment =
        controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class).borrow(controllerEntity.id)

    return (controllerEntity.tryReadIntoComponent(borrowedAvatarAttachment, typeId)
        as? AvatarAttachment)?.let { avatarAttachment ->
      return avatarAttachment.type == ("right_hand")
    } ?: false
  }

  /**
   * When set, the matching hand's rotation is replaced by a look rotation along this vector before
   * its rays are cast; controllers are not affected.
   */
  private var leftHandDirectionOverride: Vector3? = null
  private var rightHandDirectionOverride: Vector3? = null

  /**
   * Writes a square of half-width scale, centred on point and perpendicular to normal, into slot
   * start. The tangent comes from up unless the normal is within |y| >= 0.9 of vertical, which
   * avoids a zero cross product. For normal (0,0,1), right is (-1,0,0) and up is (0,-1,0). Indices
   * list both windings, so the quad shows from either side.
   */
  private fun drawContactPoint(start: Int, point: Vector3, normal: Vector3, scale: Float, color: Color) {
    if (start >= maxContactPoints) {
      return
    }

    val right: Vector3
    if (kotlin.math.abs(normal.y) < 0.9f) {
      right = normal.cross(Vector3.up).normalize()
    } else {
      right = normal.cross(Vector3.right).normalize()
    }
    val up = normal.cross(right).normalize()

    val scaledRight = right * scale
    val scaledUp = up * scale

    val p0 = point - scaledUp - scaledRight
    val p1 = point - scaledUp + scaledRight
    val p2 = point + scaledUp + scaledRight
    val p3 = point + scaledUp - scaledRight

    val vertBase = start * 4
    triMesh.updateGeometry(
        vertBase,
        floatArrayOf(p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z),
        null,
        null,
        intArrayOf(
            color.toArgb(),
            color.toArgb(),
            color.toArgb(),
            color.toArgb(),
        ),
    )
    triMesh.updatePrimitives(
        start * 12,
        intArrayOf(
            vertBase + 0,
            vertBase + 1,
            vertBase + 2,
            vertBase + 0,
            vertBase + 2,
            vertBase + 3,
            vertBase + 0,
            vertBase + 2,
            vertBase + 1,
            vertBase + 0,
            vertBase + 3,
            vertBase + 2,
        ),
    )
  }

  override fun execute() {
    if (!active) {
      return
    }
    // The state machine is given the scene once, on the first execute after it exists.
    if (inputStateMachine.scene == null) {
      inputStateMachine.scene = getScene()
    }

    var numContactPoints = 0

    for (controllerEntity in Query.eval(preBuiltQuery)) {
      val controllerData: Controller = controllerEntity.getComponent<Controller>()

      // Only the controller data is recycled here, because the transform has not been fetched yet.
      if (locomotionSystem.areControllersInUse()) {
        controllerData.recycle()
        continue
      }
      val transformComponent = controllerEntity.getComponent<Transform>()
      val transform: Pose = transformComponent.transform

      // Modify the direction the hand is pointing.
      if (isRightHand(controllerEntity)) {
        rightHandDirectionOverride?.let { transform.q = Quaternion.lookRotation(it) }
      } else if (isLeftHand(controllerEntity)) {
        leftHandDirectionOverride?.let { transform.q = Quaternion.lookRotation(it) }
      }

      // Compute controller ray origin in world space.
      val rayOrigin = transform * Vector3(0f)

      var directTouchCompleted = false
      if (controllerData.directTouchEnabled && directInputEnabled) {
        // Direct touch probes 0.2 along local +z. A hit at 0.08 reports the touch buttons pressed;
        // a hit at 0.15 reports 0 (hover).
        val PRESSING_DISTANCE = 0.2f
        val rayEnd = transform * Vector3(0f, 0f, PRESSING_DISTANCE)
        val hitTest = getScene()?.lineSegmentIntersect(rayOrigin, rayEnd)
        if (hitTest != null) {
          // Compute the point on the ray where the hit occurred.
          val rayDirection = (rayEnd - rayOrigin).normalize()
          val point = rayOrigin + rayDirection * hitTest.distance

          // Handle button.

          val hitButtonState: Int
          val hitButtonsChanged: Int
          val hitButton =
              if (isRightControllerOrRightHand(controllerEntity)) touchButtons and ButtonBits.rightButtonMask
              else touchButtons and ButtonBits.leftButtonMask
          hitButtonState = if (hitTest.distance < PRESSING_DISTANCE / 2) hitButton else 0
          // XOR with the stored state makes a press or release appear in changed bits for one
          // frame only.
          hitButtonsChanged = hitButtonState xor controllerData.directTouchButtonState
          controllerData.directTouchButtonState = hitButtonState
          // Stored so the next frame's XOR compares against this state.
          controllerEntity.setComponent(controllerData)

          // Draw laser if needed.
          if (controllerData.laserEnabled) {
            getScene()
                ?.drawDebugLine(
                    rayOrigin,
                    point,
                    Color.valueOf(
                        if (hitButtonState == 0) Color.RED
                        else Color.GREEN,
                    ),
                    0)
          }

          // Send input event.
          getScene()?.onInput(hitTest, controllerEntity, hitButtonsChanged, hitButtonState)
          // A direct-touch hit skips the ray cast, so this controller drives neither the cursor
          // nor the state machine this frame.
          directTouchCompleted = true
        }
      }
      if (directTouchCompleted) {
        controllerData.recycle()
        transformComponent.recycle()
        continue
      }

      // Cast ray.
      val buttonState: Int = controllerData.buttonState
      val buttonsChanged: Int = controllerData.changedButtons

      val MAX_DISPLAY_POINTER_DISTANCE = 0.25f
      val rayEnd = transform * Vector3(0f, 0f, maxPointerDistance)
      val hitTest = getScene()?.lineSegmentIntersect(rayOrigin, rayEnd)
      val rayDirection = (rayEnd - rayOrigin).normalize()

      // Laser length is the hit distance capped at 0.25: a hit at 3.0 or no hit draws 0.25, and a
      // hit at 0.1 draws 0.1.
      var rayClip =
          rayOrigin + rayDirection * min(hitTest?.distance ?: maxPointerDistance, MAX_DISPLAY_POINTER_DISTANCE)

      if (controllerData.laserEnabled) {
        // The laser fades from half alpha at the controller to transparent at its end.
        getScene()
            ?.drawDebugLine(
                rayOrigin,
                rayClip,
                Color.valueOf(1.0f, 1f, 1f, 0.5f),
                Color.valueOf(1.0f, 1f, 1f, 0f),
                0,
            )
      }

      if (hitTest != null) {
        // Offset the hit point slightly off the surface, towards the ray origin.
        val point =
            if (rayDirection.dot(hitTest.normal) > 0) {
              val adjustment = 0.01f
              hitTest.point - hitTest.normal * adjustment
            } else {
              val adjustment = 0.01f
              hitTest.point + hitTest.normal * adjustment
            }

        // Draw cursor.
        val isSelecting = (buttonState and selectButtons) != 0
        val distance = (headPose.t.distanceTo(hitTest.point))
        // Half-width grows with head distance: at 2.0 it is (0.00032 + 2*0.0112) * 0.75 = 0.01704,
        // or about 0.0142 while selecting.
        val size =
            (if (isSelecting) cursorActuatedRatio else 1f) *
                (cursorScale + distance * cursorDepthScale) *
                cursorScaleMultiplier
        // The post-increment gives each hit the next free slot.
        drawContactPoint(
            numContactPoints++,
            point,
            hitTest.normal,
            size,
            Color.valueOf(1.0f, 1f, 1f, if (isSelecting) 1f else 0.5f),
        )

        // Send input event.
        val inputResult: Boolean? =
            getScene()?.onInput(hitTest, controllerEntity, buttonsChanged, buttonState)
        // A null result, when there is no scene, counts as false.
        locomotionSystem.setControllerInputResult(controllerEntity, inputResult == true)
      } else {
        getScene()?.onNoIntersectionInput(controllerEntity, buttonsChanged, buttonState)
      }
      // Receives the hit, or null, for every controller that reached the ray path.
      inputStateMachine.updateState(hitTest, controllerEntity, buttonState, buttonsChanged, selectButtons)
      controllerData.recycle()
      transformComponent.recycle()
    }

    // Draw cursor.
    if (cursor == null) {
      // Throws if the scene is still null on the first execute.
      cursor = SceneObject(getScene()!!, cursorMesh, "cursor", null)
      cursor!!.shouldFrustumCull(false)
    }

    // Blanks slots used last frame but not now: last 2 and now 1 zeroes slot 1. With no hits the
    // object is only hidden, and lastContactPoints keeps its value so stale slots are cleared the
    // next time any are drawn.
    if (numContactPoints > 0) {
      val empty = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
      for (i in numContactPoints until lastContactPoints) {
        triMesh.updatePrimitives(i * 12, empty)
      }
      cursorMesh.updateWithTriangleMesh(triMesh, false)
      cursor!!.setIsVisible(true)
      lastContactPoints = numContactPoints
    } else {
      cursor!!.setIsVisible(false)
    }
  }

  /**
   * Viewer pose; its translation sets the cursor's distance-based size.
   */
  private val headPose get() = getScene().getViewerPose()

  var cursorScale: Float = DEFAULT_CURSOR_SCALE
  var cursorDepthScale: Float = DEFAULT_CURSOR_DEPTH_SCALE
  var cursorActuatedRatio: Float = DEFAULT_CURSOR_ACTUATED_RATIO
  var cursorScaleMultiplier = DEFAULT_CURSOR_SCALE_MULTIPLIER

  /**
   * Disabling hides the cursor, and execute then returns early, so it stays hidden until input is
   * re-enabled and a hit is drawn.
   */
  fun enableInput(enabled: Boolean) {
    this.active = enabled
    if (!enabled && cursor != null) {
      cursor!!.setIsVisible(false)
    }
  }

  /**
   * When false, every controller goes straight to the pointing-ray path.
   */
  fun enableDirectInput(enabled: Boolean) {
    this.directInputEnabled = enabled
  }

  fun setLeftHandDirectionOverride(lookDirection: Vector3?) {
    leftHandDirectionOverride = lookDirection
  }

  fun setRightHandDirectionOverride(lookDirection: Vector3?) {
    rightHandDirectionOverride = lookDirection
  }

  /**
   * The cursor object exists only if execute ran, hence the null check.
   */
  override fun destroy() {
    super.destroy()
    triMesh.destroy()
    if (cursor != null) {
      cursor!!.destroy()
    }
    cursorMesh.destroy()
  }

  companion object {
    /**
     * Defaults for the cursor size terms; the actuated ratio shrinks a held cursor to 5/6.
     */
    val DEFAULT_CURSOR_ACTUATED_RATIO = 5f / 6f
    val DEFAULT_CURSOR_SCALE = 0.00032f
    val DEFAULT_CURSOR_DEPTH_SCALE = 0.0112f
    val DEFAULT_CURSOR_SCALE_MULTIPLIER = 0.75f
  }
}
