package com.meta.spatial.runtime

import android.graphics.Color
import android.os.SystemClock

import com.meta.spatial.core.Bound2D
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Lut
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture

import kotlin.math.cos
import kotlin.math.sin

/**
 * A Scene is a representation of what is presented to the user.
 *
 * This scene instance is how you can interact with the Scene to configure lighting, setup 3D
 * interactions, load an environment map texture for lighting, as well as play 3D audio content.
 */
@DoNotStripNative
class Scene(val spatialInterface: SpatialInterface) {
  private val lastClicked_ = HashMap<Entity, Long>()
  /**
   * Keyed by input source. A present entry with a null value means the source last hit something
   * that is not a registered object.
   */
  private val lastFocusedSceneObject_ = HashMap<Entity, SceneObject?>()
  /**
   * Keyed by native handle. Adding an object with an existing handle replaces the earlier entry.
   */
  private val sceneObjects_ = HashMap<Long, SceneObject>()
  /**
   * Insertion-ordered and duplicate-free, so resolveInput reaches each touched object once, in the
   * order it was first touched this round.
   */
  private val unresolvedInputSceneObjects_ = LinkedHashSet<SceneObject>()
  private var lastViewOriginX: Float = 0f
  private var lastViewOriginY: Float = 0f
  private var lastViewOriginZ: Float = 0f
  private var lastViewOriginDegRotation: Float = 0f
  private var depthMesh: SceneObject? = null
  private var currentDepthMode: EnvironmentDepthMode = EnvironmentDepthMode.OFF
  /**
   * This stays 90 until a rate request succeeds, and is what getConfirmedFrameRate returns.
   */
  private var displayRate: Float = 90.0f

  /**
   * Read from spatialInterface on every use rather than cached.
   */
  val handle
    get() = spatialInterface.appPtr_

  /**
   * This is queried once on first access and cached for the life of this Scene. Later system
   * changes are not seen.
   */
  private val isSystemPassthroughEnabled_ by lazy { nativeIsSystemPassthroughEnabled(handle) }

  private external fun nativeSetViewOrigin(
      appInst: Long,
      x: Float,
      y: Float,
      z: Float,
      degRotation: Float,
  )

  private external fun nativeSetLightingEnvironment(
      appInst: Long,
      ambientColorR: Float,
      ambientColorG: Float,
      ambientColorB: Float,
      sunColorR: Float,
      sunColorG: Float,
      sunColorB: Float,
      sunDirectionX: Float,
      sunDirectionY: Float,
      sunDirectionZ: Float,
      environmentIntensity: Float,
  )

  private external fun nativeSetBackfillColor(
      appInst: Long,
      r: Float,
      g: Float,
      b: Float,
      a: Float,
  )

  private external fun nativeSetDepthParams(appInst: Long, minDepth: Float, maxDepth: Float)

  private external fun nativeSetVirtualCameraPose(
      appInst: Long,
      posePosX: Float,
      posePosY: Float,
      posePosZ: Float,
      poseQuatW: Float,
      poseQuatX: Float,
      poseQuatY: Float,
      poseQuatZ: Float,
  )

  private external fun nativeEnableVirtualCamera(appInst: Long, enabled: Boolean)

  private external fun nativeGetEyeOffsets(appInst: Long): Pair<Vector3, Vector3>

  private external fun nativeEnablePassthrough(appInst: Long, enabled: Boolean)

  private external fun nativeEnableHolePunching(appInst: Long, enabled: Boolean)

  private external fun nativeEnableEnvironmentDepth(appInst: Long, enabled: Boolean)

  private external fun nativeGetViewerPose(appInst: Long): Pose

  private external fun nativeEnableMrPlaneTracker(appInst: Long, enabled: Boolean)

  private external fun nativeSetPassthroughLut(appInst: Long, lut: IntArray?)

  private external fun nativeLineSegmentIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
  ): HitInfo?

  private external fun nativeRayArcIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      dx: Float,
      dy: Float,
      dz: Float,
      gx: Float,
      gy: Float,
      gz: Float,
      steps: Int,
      aarrggbb: Int,
  ): HitInfo?

  private external fun nativeDrawDebugLine(
      appInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
      startColor: Int,
      endColor: Int,
      displayCount: Int,
  )

  private external fun nativeUpdateIBLEnvironment(appInst: Long, envFile: String)

  private external fun nativeSetGlobalAttributeVector4(
      appInst: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeClearGlobalAttribute(appInst: Long, name: String)

  private external fun nativeClearAllGlobalAttributes(appInst: Long)

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean,
  )

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      entID: Long,
      looping: Boolean,
  )

  private external fun nativePlaySceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativePlayBackgroundSceneAudio(
      appInst: Long,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativeStopBackgroundSound(appInst: Long)

  private external fun nativeStopSound(appInst: Long, channel: String)

  private external fun nativeSetAudioEnabled(appInst: Long, enabled: Boolean)

  private external fun nativeSetAudioFocused(appInst: Long, focused: Boolean)

  private external fun nativeSetReferenceSpace(appInst: Long, space: Int)

  private external fun nativeResetSessionStartPose(appInst: Long)

  private external fun nativeGetSessionStartPose(appInst: Long): Pose

  private external fun nativeTickMRScene(appInst: Long)

  private external fun nativeGetSpaceRoomLayout(
      appInst: Long,
      anchorHandle: Long,
  ): Anchor.RoomLayout

  private external fun nativeGetSpaceTriangleMesh(
      appInst: Long,
      anchor: Long,
  ): Anchor.SpaceTriangleMesh

  private external fun nativeRequestSceneCapture(appInst: Long): CompletableFuture<Unit>

  private external fun nativeDiscoverSpaces(
      appInst: Long,
      fetchOptions: Anchor.FetchOptions,
  ): CompletableFuture<Array<Anchor>>

  private external fun nativeSetSpaceComponentStatus(
      appInst: Long,
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long,
  ): CompletableFuture<Void>

  private external fun nativeGetSpaceContainer(
      appInst: Long,
      anchorHandle: Long,
  ): Array<UUID>

  private external fun nativeGetAnchorSemanticLabels(appInst: Long, anchorHandle: Long): String

  private external fun nativeGetAnchorBoundingBox3D(appInst: Long, anchorHandle: Long): Bound3D?

  private external fun nativeGetAnchorBoundingBox2D(appInst: Long, anchorHandle: Long): Bound2D?

  private external fun nativeGetAnchorBoundary2D(appInst: Long, anchorHandle: Long): Array<Vector2>

  private external fun nativeGetAnchorPose(appInst: Long, anchorHandle: Long): Pose

  private external fun nativeQueryAllObjectAnchors(appInst: Long)

  private external fun nativeQueryAllPlaneAnchors(appInst: Long)

  private external fun nativeQueryAllAnchors(appInst: Long)

  private external fun nativeIsQueryAllAnchorsComplete(appInst: Long): Boolean

  private external fun nativeGetNumberOfAnchors(appInst: Long): Int

  private external fun nativeGetAnchorSemanticLabels(appInst: Long, index: Int): String

  private external fun nativeGetAnchorUUID(appInst: Long, index: Int): String

  private external fun nativeGetAnchorBound3D(appInst: Long, index: Int): Bound3D?

  private external fun nativeGetAnchorBound2D(appInst: Long, index: Int): Bound2D?

  private external fun nativeGetAnchorPose(appInst: Long, index: Int): Pose

  private external fun nativeCreateUserAnchor(
      appInst: Long,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  ): Int

  private external fun nativeDeleteUserAnchor(appInst: Long, uid: Int)

  private external fun nativeProcessQueries(appInst: Long, dmInst: Long): Boolean

  private external fun nativeSetPreferredDisplayRate(appInst: Long, frameRate: Float): Boolean

  private external fun nativeSetExactDisplayRate(appInst: Long, rate: Float): Boolean

  private external fun nativeIsSystemPassthroughEnabled(appInst: Long): Boolean

  private external fun nativeLoadRenderModelMesh(appInst: Long, path: String): Long

  private external fun nativeSetLayerFilters(app: Long, id: Int, filters: Int)

  private external fun nativeSetSecureLayers(app: Long, secureLayers: Boolean)

  private external fun nativeSetLayerSecure(app: Long, id: Int, secure: Boolean)

  private external fun nativeRemoveLayer(app: Long, id: Int)

  private external fun nativeSetLayerScale(app: Long, id: Int, x: Float, y: Float, z: Float)

  private external fun nativeSetLayerColorScaleBias(
      app: Long,
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float,
  )

  private external fun nativeSetLayerAlphaBlend(
      app: Long,
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int,
  )

  private external fun nativeSetLayerZIndex(app: Long, id: Int, zIndex: Int)

  private external fun nativeSetLayerClip(
      app: Long,
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float,
      minRightV: Float,
      maxRightU: Float,
      maxRightV: Float,
  )

  private external fun nativeCreateQuadLayer(
      app: Long,
      sceneSwapChain: Long,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateCylinderLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateEquirectLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeUpdateQuadLayer(
      app: Long,
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateCylinderLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateEquirectLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeSetSkipRender(appInst: Long, skipRender: Boolean)

  private external fun nativeSetGlobalTransformScale(
      appInst: Long,
      scaleX: Float,
      scaleY: Float,
      scaleZ: Float,
  )

  private external fun nativeGetControllerPoseAtTime(
      handle: Long,
      isLeftHandle: Boolean,
      time: Long,
  ): ControllerPose

  private external fun nativeReloadShaders(
      appInst: Long,
      baseDir: String,
      vertexShaders: Array<String>,
      fragmentShaders: Array<String>,
  )

  private external fun nativeSetColorSpace(appInst: Long, colorSpace: Int)

  private external fun nativeGetRuntimeName(appInst: Long): Int

  private external fun nativeGetOpenXrInstanceHandle(appInst: Long): Long

  private external fun nativeGetOpenXrSessionHandle(appInst: Long): Long

  private external fun nativeGetOpenXrGetInstanceProcAddrHandle(appInst: Long): Long

  private external fun nativeUpdateBodyTrackingBuffersAtTime(
      appInst: Long,
      jointsBuffer: ByteBuffer,
      skeletonBuffer: ByteBuffer,
      time: Long,
  ): Boolean

  private external fun nativeGetSkeletonChangedCount(appInst: Long): Int

  private external fun nativeGetBodyJointCount(appInst: Long): Int

  private external fun nativeSetBodyTrackingJointSet(appInst: Long, jointSet: Int)

  private external fun nativeSetBodyTrackingFidelity(appInst: Long, fidelity: Int)

  // Reusable direct ByteBuffers for body tracking data
  private var jointsBuffer: ByteBuffer? = null
  private var skeletonBuffer: ByteBuffer? = null
  private var cachedBodyJointCount: Int = 0 // Cache the joint count to avoid repeated native calls
  private var skeletonChangedCount: Int = -1

  /**
   * Allocate native buffers for body tracking. This function only handles memory allocation and cachedBodyJointCount. It does not
   * configure body tracking settings, see setBodyTrackingJointSet and setBodyTrackingFidelity. This function is called automatically by
   * updateBodyTrackingBuffersAtTime when needed.
   *
   * @return The body joint count, or 0 if body tracking is not available
   * @see releaseBodyTrackingBuffers
   */
  private fun allocateBodyTrackingBuffers(): Int {
    // Get the body joint count
    val numJoints = nativeGetBodyJointCount(handle)
    // Nothing is cached on this path, so cachedBodyJointCount stays 0 and the next update tries
    // again.
    if (numJoints == 0) {
      logger.error { "Body tracking not available or body joint count is zero" }
      return 0
    }

    // Cache the joint count
    cachedBodyJointCount = numJoints

    // A value of -1 makes the next update differ from the native count, unless that count is
    // itself -1. The skeleton is then reread after any (re)allocation.
    skeletonChangedCount = -1

    // If buffers already allocated, reuse them
    if (jointsBuffer == null) {
      // Allocate buffer for joint poses
      // Each joint is 7 floats and an int of status flags, so 8 * 4 bytes * n_joints
      val bufferSize = 32 * numJoints
      // Native byte order is required because the buffer is filled natively; ByteBuffer defaults
      // to big-endian. With 70 joints this is 32 * 70 = 2240 bytes.
      jointsBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
      jointsBuffer?.position(0)
      jointsBuffer?.limit(bufferSize)
    }

    if (skeletonBuffer == null) {
      // Allocate buffer for skeleton joints
      // Each skeleton joint is 2 ints and 7 floats, so 9 * 4 bytes * n_joints
      val bufferSize = 36 * numJoints
      // Layout per joint is two ints then seven floats. With 70 joints this is 36 * 70 = 2520
      // bytes.
      skeletonBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
      skeletonBuffer?.position(0)
      skeletonBuffer?.limit(bufferSize)
    }

    if (jointsBuffer == null || skeletonBuffer == null) {
      logger.error { "Failed to allocate body tracking buffers" }
      return 0
    }

    return numJoints
  }

  /**
   * Set the body tracking joint set to use. This affects the joint count expected by the subsequent allocateBodyTrackingBuffers call and
   * updateBodyTrackingBuffersAtTime calls.
   *
   * @param jointSet The joint set to use
   * @see getBodyJointCount
   */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingJointSet(jointSet: JointSet) {
    nativeSetBodyTrackingJointSet(handle, jointSet.index)
  }

  /**
   * Set the body tracking fidelity. This affects the joint count expected by the subsequent allocateBodyTrackingBuffers call and
   * updateBodyTrackingBuffersAtTime calls.
   *
   * @param fidelity The fidelity level to use
   * @see getBodyJointCount
   */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingFidelity(fidelity: BodyTrackingFidelity) {
    nativeSetBodyTrackingFidelity(handle, fidelity.index)
  }

  /**
   * Query the body joint count from the native side, which depends on setBodyTrackingJointSet and setBodyTrackingFidelity settings.
   *
   * How to determine the desired body tracking joint count:
   * 1. Call setBodyTrackingJointSet(joint_set) and setBodyTrackingFidelity(fidelity) with desired settings
   * 2. Call getBodyJointCount() to query the expected joint count
   * 3. Call updateBodyTrackingBuffersAtTime() which resizes the passed lists to the joint count and returns true on success
   *
   * @return The number of body joints currently configured
   * @see setBodyTrackingJointSet
   * @see setBodyTrackingFidelity
   */
  @SpatialSDKExperimentalAPI
  fun getBodyJointCount(): Int {
    return nativeGetBodyJointCount(handle)
  }

  /**
   * Release the body tracking buffers and reset cached joint count.
   * This should be called in the event the tracking joint set changes between calls to updateBodyTrackingBuffersAtTime. By releasing the
   * buffers, updateBodyTrackingBuffersAtTime will reallocate them using allocateBodyTrackingBuffers which will query the expected joint
   * count based on currently configured settings.
   */
  @SpatialSDKExperimentalAPI
  fun releaseBodyTrackingBuffers() {
    if (jointsBuffer != null) {
      // clear() only resets position and limit. The direct memory goes away once the buffer is
      // unreferenced.
      jointsBuffer?.clear()
      jointsBuffer = null
    }
    if (skeletonBuffer != null) {
      skeletonBuffer?.clear()
      skeletonBuffer = null
    }
    // A zero count forces updateBodyTrackingBuffersAtTime to allocate again and re-query the joint
    // count.
    cachedBodyJointCount = 0
  }

  /**
   * Update body tracking data and copy it into the provided lists.
   *
   * Both lists are resized to the body joint count. Each ControllerPose contains the joint pose and its status flags. The skeleton
   * joints (joint index, parent joint index and pose) are only rewritten when the native skeleton changed count differs from the last
   * read one.
   *
   * @param jointPoses List to receive controller pose data.
   * @param skeletonJoints List to receive skeletal information.
   * @param time Time for the query.
   * @return true if buffers were successfully updated, false otherwise.
   * @see getBodyJointCount
   */
  fun updateBodyTrackingBuffersAtTime(
      jointPoses: MutableList<ControllerPose>,
      skeletonJoints: MutableList<SkeletonJoint>,
      time: Long = 0L
  ): Boolean {

    // Allocation happens lazily on the first update and after a release, which zeroes
    // cachedBodyJointCount. A null skeletonBuffer alone is caught by the check below.
    if (jointsBuffer == null || cachedBodyJointCount == 0) {
      // Allocate buffers using the helper function
      val numJoints = allocateBodyTrackingBuffers()

      if (numJoints == 0) {
        logger.error { "updateBodyTrackingBuffers: failed to allocate body tracking buffers" }
        return false
      }
    }

    // Local copies let the compiler smart-cast the mutable fields to non-null.
    val jointsBufferT = jointsBuffer
    val skeletonBufferT = skeletonBuffer

    if (jointsBufferT == null || skeletonBufferT == null) {
      logger.error { "updateBodyTrackingBuffers: internal error - buffers are null" }
      return false
    }

    val numJoints = cachedBodyJointCount

    if (numJoints == 0) {
      logger.error { "updateBodyTrackingBuffers: body tracking not initialized" }
      return false
    }

    // Ensure lists are the correct size
    if (jointPoses.size < numJoints) {
      (jointPoses as? ArrayList)?.ensureCapacity(numJoints)
      // The list is padded with placeholder entries and trimmed in place, so the caller's list
      // instance is reused and indices 0 until numJoints are always valid for assignment.
      repeat(numJoints - jointPoses.size) { jointPoses.add(ControllerPose(Pose(), 0)) }
    } else if (jointPoses.size > numJoints) {
      jointPoses.subList(numJoints, jointPoses.size).clear()
    }

    if (skeletonJoints.size < numJoints) {
      (skeletonJoints as? ArrayList)?.ensureCapacity(numJoints)
      repeat(numJoints - skeletonJoints.size) {
        skeletonJoints.add(SkeletonJoint(0, 0, Pose()))
      }
    } else if (skeletonJoints.size > numJoints) {
      skeletonJoints.subList(numJoints, skeletonJoints.size).clear()
    }

    // Call native function to fill the buffers
    val success =
        nativeUpdateBodyTrackingBuffersAtTime(handle, jointsBufferT, skeletonBufferT, time)

    if (!success) {
      return false
    }

    // The relative reads below advance the position, so it is rewound each frame. Without this the
    // second frame would read past the limit.
    jointsBufferT.position(0)

    // Read joint pose data (7 floats and an int of status flags per joint)
    for (i in 0..<numJoints) {
      // Kotlin evaluates arguments left to right, so the three reads land in x, y, z buffer order.
      // The seven floats are position then quaternion, passed to Quaternion in buffer order, then
      // the status int.
      val position = Vector3(jointsBufferT.getFloat(), jointsBufferT.getFloat(), jointsBufferT.getFloat())
      val orientation = Quaternion(jointsBufferT.getFloat(), jointsBufferT.getFloat(),
              jointsBufferT.getFloat(), jointsBufferT.getFloat())
      val statusFlags = jointsBufferT.getInt()
      jointPoses[i] = ControllerPose(Pose(position, orientation), statusFlags)
    }

    // Read skeleton joint data only when the skeleton changed
    if (skeletonChangedCount != getSkeletonChangedCount()) {
      skeletonChangedCount = getSkeletonChangedCount()
      // Each record is joint index, parent index, three position floats and four quaternion
      // floats.
      skeletonBufferT.position(0)
      for (i in 0..<numJoints) {
        val jointIndex = skeletonBufferT.getInt()
        val parentJointIndex = skeletonBufferT.getInt()
        val position = Vector3(skeletonBufferT.getFloat(), skeletonBufferT.getFloat(), skeletonBufferT.getFloat())
        val orientation = Quaternion(skeletonBufferT.getFloat(), skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(), skeletonBufferT.getFloat())
        skeletonJoints[i] = SkeletonJoint(jointIndex, parentJointIndex, Pose(position, orientation))
      }
    }

    return true
  }

  fun getSkeletonChangedCount(): Int {
    return nativeGetSkeletonChangedCount(handle)
  }

  @DoNotStrip
  @SpatialSDKExperimentalAPI
  enum class ColorSpace(val value: Int) {
    UNMANAGED(0),
    REC2020(1),
    REC709(2),
    RIFT_CV1(3),
    RIFT_S(4),
    QUEST(5),
    P3(6),
    ADOBE_RGB(7),
  }

  fun setLayerFilters(id: Int, filters: Int) {
    nativeSetLayerFilters(handle, id, filters)
  }

  fun setSecureLayers(secureLayers: Boolean) {
    nativeSetSecureLayers(handle, secureLayers)
  }

  fun setSkipRender(skipRender: Boolean) {
    nativeSetSkipRender(handle, skipRender)
  }

  fun setGlobalTransformScale(scale: Vector3) {
    nativeSetGlobalTransformScale(handle, scale.x, scale.y, scale.z)
  }

  fun setGlobalTransformScale(scaleX: Float, scaleY: Float, scaleZ: Float) {
    nativeSetGlobalTransformScale(handle, scaleX, scaleY, scaleZ)
  }

  fun setLayerSecure(id: Int, secureLayer: Boolean) {
    nativeSetLayerSecure(handle, id, secureLayer)
  }

  fun removeLayer(id: Int) {
    nativeRemoveLayer(handle, id)
  }

  fun setLayerScale(id: Int, x: Float, y: Float, z: Float) {
    nativeSetLayerScale(handle, id, x, y, z)
  }

  fun setLayerColorScaleBias(
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float,
  ) {
    nativeSetLayerColorScaleBias(
        handle, id, scaleR, scaleG, scaleB, scaleA, biasR, biasG, biasB, biasA)
  }

  fun setLayerAlphaBlend(
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int,
  ) {
    nativeSetLayerAlphaBlend(
        handle, id, srcFactorColor, dstFactorColor, srcFactorAlpha, dstFactorAlpha)
  }

  fun setLayerZIndex(id: Int, zIndex: Int) {
    nativeSetLayerZIndex(handle, id, zIndex)
  }

  fun setLayerClip(
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float = minLeftU,
      minRightV: Float = minLeftV,
      maxRightU: Float = maxLeftU,
      maxRightV: Float = maxLeftV,
  ) {
    nativeSetLayerClip(
        handle,
        id,
        minLeftU,
        minLeftV,
        maxLeftU,
        maxLeftV,
        minRightU,
        minRightV,
        maxRightU,
        maxRightV,
    )
  }

  fun createQuadLayer(
      sceneSwapChain: SceneSwapchain,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int {
    return nativeCreateQuadLayer(
        handle,
        sceneSwapChain.handle,
        dimW,
        dimH,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle,
    )
  }

  fun createCylinderLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int {
    return nativeCreateCylinderLayer(
        handle,
        sceneSwapChain.handle,
        radius,
        centralAngle,
        aspectRatio,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle,
    )
  }

  fun createEquirectLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int {
    return nativeCreateEquirectLayer(
        handle,
        sceneSwapChain.handle,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle,
    )
  }

  fun updateQuadLayer(
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    nativeUpdateQuadLayer(handle, id, dimW, dimH, pivotX, pivotY, stereoMode)
  }

  fun updateCylinderLayer(
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    nativeUpdateCylinderLayer(handle, id, radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode)
  }

  fun updateEquirectLayer(
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    nativeUpdateEquirectLayer(
        handle,
        id,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode,
    )
  }

  fun addObject(ro: SceneObject) {
    sceneObjects_[ro.handle] = ro
  }

  fun removeObject(ro: SceneObject) {
    sceneObjects_.remove(ro.handle)
  }

  fun destroyObject(ro: SceneObject) {
    // The entry for that handle is removed either way. destroy runs only when the registered
    // object is this same instance.
    val prev = sceneObjects_.remove(ro.handle)
    if (prev === ro) {
      ro.destroy()
    }
  }

  fun hasObject(ro: SceneObject): Boolean {
    return sceneObjects_.containsKey(ro.handle)
  }

  fun onNoIntersectionInput(sourceOfInput: Entity, changedIn: Int, buttonState: Int) {
    val clicked = buttonState and ButtonBits.allButtonClickMask
    // This only runs while no click button is held, so a drag keeps its focus when the ray leaves
    // all geometry. The entry may hold null, which skips stopInput but still removes the entry.
    if (clicked == 0 && lastFocusedSceneObject_.containsKey(sourceOfInput)) {
      val lastObject = lastFocusedSceneObject_[sourceOfInput]
      lastObject?.let { unresolvedInputSceneObjects_.add(it) }
      lastObject?.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!)

      lastFocusedSceneObject_.remove(sourceOfInput)
    }
  }

  fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
  ): Boolean {
    var changed = changedIn and ButtonBits.allButtonClickMask
    val clicked = buttonState and ButtonBits.allButtonClickMask
    // A timestamp is stored on a source's first input and again whenever a click button changes
    // while any click button is down. Every `!!` read of lastClicked_ below relies on this line
    // running before a source's focus entry is created.
    if (!lastClicked_.containsKey(sourceOfInput) || (changed != 0 && clicked != 0)) {
      lastClicked_[sourceOfInput] = SystemClock.uptimeMillis()
    }

    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    val lastObject = lastFocusedSceneObject_[sourceOfInput]
    // A click button is held with no change this frame, so this is a drag. Input goes to the
    // previously focused object, whatever the ray hits now, and focus is not updated. The object
    // must still be registered, otherwise the result is false.
    if (changed == 0 && clicked != 0) {
      var res = false
      val focusedObject = lastFocusedSceneObject_[sourceOfInput]
      if (focusedObject != null && sceneObjects_[focusedObject.handle] != null) {
        res =
            lastObject?.onInput(
                hitInfo,
                sourceOfInput,
                changedIn,
                buttonState,
                lastClicked_[sourceOfInput]!!,
            ) ?: false
        if (lastObject != null) {
          unresolvedInputSceneObjects_.add(lastObject)
        }
      }
      return res
    }

    // the button is not held, so stop input on the previously focused object when focus changes
    if (
        (curObject == null && lastObject != null) ||
            (curObject != null && lastObject == null) ||
            (curObject != null && lastObject != null && curObject != lastObject)
    ) {
      lastObject?.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!)

      if (lastObject != null) {
        unresolvedInputSceneObjects_.add(lastObject)
      }
    }

    val res = curObject?.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClicked_[sourceOfInput]!!)
    if (curObject != null) {
      unresolvedInputSceneObjects_.add(curObject)
    }

    // Null is stored when the hit handle is not a registered object. The source then still has an
    // entry, so onNoIntersectionInput removes it without calling stopInput.
    lastFocusedSceneObject_[sourceOfInput] = curObject

    return res ?: false
  }

  fun resolveInput() {
    // LinkedHashSet iterators are fail-fast, so a resolveInput that adds to this set during the
    // loop would throw.
    for (sceneObject in unresolvedInputSceneObjects_) {
      sceneObject.resolveInput()
    }
    // The set is cleared only after every object has resolved. An object touched again later
    // starts a new round.
    unresolvedInputSceneObjects_.clear()
  }

  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    // Handles not registered in sceneObjects_ are ignored without notice, here and in the other
    // click and hover callbacks.
    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    curObject?.onClickDown(hitInfo, sourceOfInput)
  }

  fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    curObject?.onClick(hitInfo, sourceOfInput)
  }

  fun onHoverStart(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val curObject = sceneObjects_[sceneObjectHandle]
    curObject?.onHoverStart(sourceOfInput)
  }

  fun onHoverStop(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val curObject = sceneObjects_[sceneObjectHandle]
    curObject?.onHoverStop(sourceOfInput)
  }

  /**
   * Get the last view origin that was set
   * @return the X, Y and Z float coordinates as a Vector3.
   * @see setViewOrigin
   */
  val viewOrigin: Vector3
    get() = Vector3(lastViewOriginX, lastViewOriginY, lastViewOriginZ)

  /**
   * Sets the view origin based on a simple XYZ set of coordinates. The rotation is taken from the
   * current viewer pose yaw; to set a rotation explicitly, use the version taking degRotation
   * @param x the X coordinate
   * @param y the Y coordinate
   * @param z the Z coordinate
   * @see viewOrigin
   */
  fun setViewOrigin(x: Float, y: Float, z: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z

    val viewPose = getViewerPose()
    // The viewer yaw is treated as degrees, matching updateViewOrigin, which converts it with
    // toRadians.
    val newRotation = viewPose.q.toEuler().y
    lastViewOriginDegRotation = newRotation
    nativeSetViewOrigin(handle, x, y, z, newRotation)
  }

  /**
   * Sets the origin and rotation to apply to the world
   * @param x the X coordinate
   * @param y the Y coordinate
   * @param z the Z coordinate
   * @param degRotation the rotation to apply based on the yaw values
   * @see viewOrigin
   */
  fun setViewOrigin(x: Float, y: Float, z: Float, degRotation: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    lastViewOriginDegRotation = degRotation
    nativeSetViewOrigin(handle, x, y, z, degRotation)
  }

  /**
   * Moves the view origin from the viewer position by deltaMove along the viewer yaw plus
   * deltaRotation, keeping the height of the current view origin.
   * @param deltaMove the distance moved from the current viewer position
   * @param deltaRotation the rotation amount to add to the current viewer yaw
   */
  fun updateViewOrigin(deltaMove: Float, deltaRotation: Float) {
    // The local copy is read before setViewOrigin overwrites the stored origin, so the height
    // comes from the previous origin.
    val viewOrigin = viewOrigin
    val viewPose = getViewerPose()

    // Update the rotation value from the viewer yaw
    val newRotation = viewPose.q.toEuler().y + deltaRotation

    // Apply the new rotation to the position using the yaw value
    val rotationAsRadians = Math.toRadians(newRotation.toDouble())
    // Example: viewer at x = 1, z = 2 with yaw 0, deltaRotation 90 and deltaMove 0.5 gives
    // rotation 90, so x = 1 + sin(90°) * 0.5 = 1.5 and z = 2 + cos(90°) * 0.5 = 2. The origin's y
    // is kept rather than the viewer's.
    setViewOrigin(
        viewPose.t.x + (sin(rotationAsRadians) * deltaMove).toFloat(),
        viewOrigin.y,
        viewPose.t.z + (cos(rotationAsRadians) * deltaMove).toFloat(),
        newRotation,
    )
  }

  /**
   * Get the last view origin rotation that was set, in degrees
   * @see setViewOrigin for additional context
   */
  val viewSceneRotation: Float
    get() = lastViewOriginDegRotation

  /**
   * Sets the lighting environment of your scene.
   *
   * Configures the simple lighting model with ambient lighting, a sun light with a color and
   * direction, and an environmentIntensity which scales Image-Based-Lighting contributions to the
   * scene.
   *
   * @param ambientColor Vector3 for the ambient light color.
   * @param sunColor Vector3 for the sun light's color.
   * @param sunDirection Vector3 direction of the sun rays.
   * @param environmentIntensity A float multiplier for IBL contribution.
   */
  fun setLightingEnvironment(
      ambientColor: Vector3,
      sunColor: Vector3,
      sunDirection: Vector3,
      environmentIntensity: Float = 1.0f,
  ) {
    nativeSetLightingEnvironment(
        handle,
        ambientColor.x,
        ambientColor.y,
        ambientColor.z,
        sunColor.x,
        sunColor.y,
        sunColor.z,
        sunDirection.x,
        sunDirection.y,
        sunDirection.z,
        environmentIntensity,
    )
  }

  fun enablePassthrough(enabled: Boolean) {
    nativeEnablePassthrough(handle, enabled)
  }

  fun enableHolePunching(enabled: Boolean) {
    nativeEnableHolePunching(handle, enabled)
  }

  fun drawDebugLine(from: Vector3, to: Vector3, color: Color, displayCount: Int) {
    // The same color is used for both ends, giving a solid line.
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        color.toArgb(),
        color.toArgb(),
        displayCount,
    )
  }

  fun drawDebugLine(
      from: Vector3,
      to: Vector3,
      startColor: Color,
      endColor: Color,
      displayCount: Int,
  ) {
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        startColor.toArgb(),
        endColor.toArgb(),
        displayCount,
    )
  }

  fun updateIBLEnvironment(envFilename: String) {
    nativeUpdateIBLEnvironment(handle, envFilename)
  }

  fun setGlobalAttribute(name: String, value: Vector4) {
    nativeSetGlobalAttributeVector4(handle, name, value.x, value.y, value.z, value.w)
  }

  fun clearGlobalAttribute(name: String) {
    nativeClearGlobalAttribute(handle, name)
  }

  fun clearAllGlobalAttributes() {
    nativeClearAllGlobalAttributes(handle)
  }

  fun playSound(soundAsset: SceneAudioAsset, position: Vector3, volume: Float = 1.0f) {
    // Positional sounds on this path have no channel and never loop, so stopSound cannot target
    // them.
    nativePlaySpatialSceneAudio(
        handle,
        null,
        soundAsset.handle,
        volume,
        position.x,
        position.y,
        position.z,
        false,
    )
  }

  fun playSound(soundfile: SceneAudioAsset, entity: Entity, volume: Float = 1.0f) {
    nativePlaySpatialSceneAudio(handle, null, soundfile.handle, volume, entity.id, false)
  }

  fun playSound(
      soundfile: SceneAudioAsset,
      entity: Entity,
      volume: Float = 1.0f,
      channel: String,
  ) {
    nativePlaySpatialSceneAudio(handle, channel, soundfile.handle, volume, entity.id, false)
  }

  fun playSound(soundAsset: SceneAudioAsset, volume: Float = 1.0f) {
    nativePlaySceneAudio(handle, null, soundAsset.handle, volume, false)
  }

  fun playBackgroundSound(soundAsset: SceneAudioAsset, volume: Float, looping: Boolean) {
    nativePlayBackgroundSceneAudio(handle, soundAsset.handle, volume, looping)
  }

  fun stopBackgroundSound() {
    nativeStopBackgroundSound(handle)
  }

  fun stopSound(channel: String) {
    nativeStopSound(handle, channel)
  }

  fun setAudioEnabled(enabled: Boolean) {
    nativeSetAudioEnabled(handle, enabled)
  }

  internal fun setAudioFocused(focused: Boolean) {
    nativeSetAudioFocused(handle, focused)
  }

  fun setReferenceSpace(space: ReferenceSpace) {
    nativeSetReferenceSpace(handle, space.space)
  }

  fun resetSessionStartPose() {
    nativeResetSessionStartPose(handle)
  }

  fun getSessionStartPose(): Pose {
    return nativeGetSessionStartPose(handle)
  }

  fun setPassthroughLUT(lut: Lut?) {
    // A null Lut passes a null table to native.
    nativeSetPassthroughLut(handle, lut?.table)
  }

  /**
   * Attempts to do a line segment intersection in the current scene. It is important to note that a hit does not guarantee an Entity hit
   * as you may hit a scene object that was not loaded via an Entity, the best course of action is to use the hitinfo and [SceneObject].
   * @param from the starting Vector3 world coordinate
   * @param to the ending Vector3 world coordinate
   * @return a hit info object, or null if there was no hit or no data model
   * @see [HitInfo]
   */
  fun lineSegmentIntersect(from: Vector3, to: Vector3): HitInfo? {
    // With no data model, null is returned before any native call, the same as a miss.
    val model = EntityContext.getDataModel.invoke() ?: return null

    return nativeLineSegmentIntersect(handle, model.handle, from.x, from.y, from.z, to.x, to.y, to.z)
  }

  /**
   * Attempts to do a ray arc intersection in the current scene. It is important to note that a hit does not guarantee an Entity hit
   * as you may hit a scene object that was not loaded via an Entity, the best course of action is to use the hitinfo and [SceneObject].
   * @param from the origin point of the ray
   * @param forward the direction of the ray
   * @param gravity the gravity of the ray
   * @param steps the number of steps to take
   * @param color the color of the ray
   * @return a hit info object, or null if there was no hit or no data model
   * @see [HitInfo]
   */
  fun rayArcIntersect(
      from: Vector3,
      forward: Vector3,
      gravity: Vector3,
      steps: Int,
      color: Color = Color.valueOf(Color.TRANSPARENT),
  ): HitInfo? {
    val model = EntityContext.getDataModel.invoke() ?: return null

    return nativeRayArcIntersect(
        handle,
        model.handle,
        from.x,
        from.y,
        from.z,
        forward.x,
        forward.y,
        forward.z,
        gravity.x,
        gravity.y,
        gravity.z,
        steps,
        color.toArgb(),
    )
  }

  fun tickMRScene() {
    nativeTickMRScene(handle)
  }

  fun getSpaceRoomLayout(anchorHandle: Long): Anchor.RoomLayout {
    return nativeGetSpaceRoomLayout(handle, anchorHandle)
  }

  fun requestSceneCapture(): CompletableFuture<Unit> {
    return nativeRequestSceneCapture(handle)
  }

  fun getSpaceTriangleMesh(anchorHandle: Long): Anchor.SpaceTriangleMesh {
    return nativeGetSpaceTriangleMesh(handle, anchorHandle)
  }

  fun discoverSpaces(fetchOptions: Anchor.FetchOptions): CompletableFuture<Array<Anchor>> {
    return nativeDiscoverSpaces(handle, fetchOptions)
  }

  fun setSpaceComponentStatus(
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long = 0,
  ): CompletableFuture<Void> {
    return nativeSetSpaceComponentStatus(handle, anchorHandle, type, enable, timeoutNs)
  }

  fun getSpaceContainer(anchorHandle: Long): Array<UUID> {
    return nativeGetSpaceContainer(handle, anchorHandle)
  }

  fun getAnchorSemanticLabels(anchorHandle: Long): List<String> {
    // Kotlin split on an empty string returns a list holding one empty string, not an empty list.
    return nativeGetAnchorSemanticLabels(handle, anchorHandle).split(",")
  }

  fun getAnchorBoundingBox3D(anchorHandle: Long): Bound3D? {
    return nativeGetAnchorBoundingBox3D(handle, anchorHandle)
  }

  fun getAnchorBoundingBox2D(anchorHandle: Long): Bound2D? {
    return nativeGetAnchorBoundingBox2D(handle, anchorHandle)
  }

  fun getAnchorBoundary2D(anchorHandle: Long): Array<Vector2> {
    return nativeGetAnchorBoundary2D(handle, anchorHandle)
  }

  fun getAnchorPose(anchorHandle: Long): Pose {
    return nativeGetAnchorPose(handle, anchorHandle)
  }

  internal fun queryAllObjectAnchors() {
    nativeQueryAllObjectAnchors(handle)
  }

  internal fun queryAllPlaneAnchors() {
    nativeQueryAllPlaneAnchors(handle)
  }

  internal fun queryAllAnchors() {
    nativeQueryAllAnchors(handle)
  }

  internal val isQueryAllAnchorsComplete: Boolean
    get() = nativeIsQueryAllAnchorsComplete(handle)

  internal val numberOfAnchors: Int
    get() = nativeGetNumberOfAnchors(handle)

  fun getAnchorSemanticLabels(index: Int): String {
    return nativeGetAnchorSemanticLabels(handle, index)
  }

  internal fun getAnchorUUID(index: Int): String {
    return nativeGetAnchorUUID(handle, index)
  }

  internal fun getAnchorBound3D(index: Int): Bound3D? {
    return nativeGetAnchorBound3D(handle, index)
  }

  internal fun getAnchorBound2D(index: Int): Bound2D? {
    return nativeGetAnchorBound2D(handle, index)
  }

  fun getAnchorPose(index: Int): Pose {
    return nativeGetAnchorPose(handle, index)
  }

  internal fun createUserAnchor(pose: Pose): Int {
    return nativeCreateUserAnchor(
      handle,
      pose.t.x,
      pose.t.y,
      pose.t.z,
      pose.q.x,
      pose.q.y,
      pose.q.z,
      pose.q.w,
    )
  }

  internal fun deleteUserAnchor(anchorId: Int) {
    nativeDeleteUserAnchor(handle, anchorId)
  }

  fun processQueries(dataModel: DataModel): Boolean {
    return nativeProcessQueries(handle, dataModel.handle)
  }

  fun setBackfillColor(color: Color4) {
    nativeSetBackfillColor(handle, color.red, color.green, color.blue, color.alpha)
  }

  fun setDepthParams(minDepth: Float, maxDepth: Float) {
    nativeSetDepthParams(handle, minDepth, maxDepth)
  }

  fun setVirtualCameraPose(pose: Pose) {
    // The native call takes the quaternion as w, x, y, z, while nativeCreateUserAnchor takes x, y,
    // z, w. Keep each call in its own order.
    nativeSetVirtualCameraPose(handle, pose.t.x, pose.t.y, pose.t.z, pose.q.w, pose.q.x, pose.q.y, pose.q.z)
  }

  fun enableVirtualCamera(enable: Boolean) {
    nativeEnableVirtualCamera(handle, enable)
  }

  @SpatialSDKExperimentalAPI
  fun getEyeOffsets(): Pair<Vector3, Vector3> {
    return nativeGetEyeOffsets(handle)
  }

  fun getViewerPose(): Pose {
    return nativeGetViewerPose(handle)
  }

  fun getNumberOfObjects(): Int {
    return sceneObjects_.size
  }

  fun enableMrPlaneTracker(enabled: Boolean) {
    nativeEnableMrPlaneTracker(handle, enabled)
  }

  fun setEnvironmentDepthMode(mode: EnvironmentDepthMode) {
    // Repeating the current mode does nothing. The initial mode is OFF, so a first call with OFF
    // makes no native call.
    if (currentDepthMode == mode) return
    currentDepthMode = mode

    val shouldEnableDepth = (mode != EnvironmentDepthMode.OFF)
    // Both OCCLUSION and TEXTURE_ONLY turn native depth on. Only OCCLUSION also needs the
    // depth-only quad.
    nativeEnableEnvironmentDepth(handle, shouldEnableDepth)

    when (mode) {
      EnvironmentDepthMode.OCCLUSION -> {
        if (depthMesh == null) {
          // A 0.1 by 0.1 single-sided quad with a depth-only material. It is created once and kept
          // while the mode stays OCCLUSION.
          depthMesh =
              SceneObject(
                  this,
                  SceneMesh.singleSidedQuad(0.1f, 0.1f, SceneMaterial.depthOnly(true)),
                  "depth",
                  null,
              )
          // Frustum culling is disabled so the quad is never dropped based on its position
          // relative to the view.
          depthMesh?.shouldFrustumCull(false)
        }
      }
      EnvironmentDepthMode.OFF,
      EnvironmentDepthMode.TEXTURE_ONLY -> {
        // destroyObject only destroys the quad if it is registered under its handle. The field is
        // cleared regardless.
        depthMesh?.let { destroyObject(it) }
        depthMesh = null
      }
    }
  }

  fun enableEnvironmentDepth(enabled: Boolean) {
    // True maps to OCCLUSION, not TEXTURE_ONLY, so the depth-only quad is created.
    setEnvironmentDepthMode(if (enabled) EnvironmentDepthMode.OCCLUSION else EnvironmentDepthMode.OFF)
  }

  /**
   * Set the preferred display rate for the application.
   * @param rate The preferred display rate to set.
   * @return true if the preferred display rate was set successfully, false otherwise.
   * On success the rate becomes the confirmed frame rate.
   */
  fun setPreferredDisplayRate(rate: Float): Boolean {
    val success = nativeSetPreferredDisplayRate(handle, rate)
    if (success) {
      // The stored rate changes only on success, so a failed request leaves the previous confirmed
      // rate.
      displayRate = rate
    }
    return success
  }

  /**
   * Set an exact "confirmed" display rate, or fail if it cannot be set.
   */
  fun requestExactDisplayRate(rate: Float): Boolean {
    val success = nativeSetExactDisplayRate(handle, rate)
    if (success) {
      displayRate = rate
    }
    return success
  }

  fun getConfirmedFrameRate(): Float {
    return displayRate
  }

  fun isSystemPassthroughEnabled(): Boolean {
    return isSystemPassthroughEnabled_
  }

  fun loadRenderModelMesh(path: String): SceneMesh? {
    val meshHandle = nativeLoadRenderModelMesh(handle, path)
    // A zero handle means the mesh could not be loaded.
    if (meshHandle == 0L) {
      return null
    }
    return SceneMesh(meshHandle)
  }

  @SpatialSDKExperimentalAPI
  fun getControllerPoseAtTime(isLeftHandle: Boolean, time: Long): ControllerPose {
    return nativeGetControllerPoseAtTime(handle, isLeftHandle, time)
  }

  @SpatialSDKExperimentalAPI
  fun reloadShaders(baseDir: String, vertexShaders: List<String>, fragmentShaders: List<String>) {
    nativeReloadShaders(handle, baseDir, vertexShaders.toTypedArray(), fragmentShaders.toTypedArray())
  }

  @SpatialSDKExperimentalAPI
  fun setColorSpace(colorSpace: ColorSpace) {
    // The explicit value is sent rather than the ordinal, so these numbers must stay in step with
    // the native enumeration.
    nativeSetColorSpace(handle, colorSpace.value)
  }

  @SpatialSDKExperimentalAPI
  fun getRuntimeName(): GraphicsRuntimeName {
    return GraphicsRuntimeName.fromValue(nativeGetRuntimeName(handle))
  }

  @SpatialSDKExperimentalAPI
  fun getOpenXrInstanceHandle(): Long {
    return nativeGetOpenXrInstanceHandle(handle)
  }

  @SpatialSDKExperimentalAPI
  fun getOpenXrSessionHandle(): Long {
    return nativeGetOpenXrSessionHandle(handle)
  }

  @SpatialSDKExperimentalAPI
  fun getOpenXrGetInstanceProcAddrHandle(): Long {
    return nativeGetOpenXrGetInstanceProcAddrHandle(handle)
  }

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, "Scene")

    private const val MOVEMENT_STEP = 0.5f
    private const val ROTATION_STEP = 45.0f
  }
}
