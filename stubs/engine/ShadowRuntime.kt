// Stand-in for the native engine and renderer behind com.meta.spatial.runtime's `external fun`s
// (Scene, SceneObject, SceneMesh, SceneMaterial, SceneTexture, SceneSwapchain, SceneLight,
// SceneAudioPlayer/Asset, PanelSurface, TriangleMesh, GLTFStats). Plain: unique handles, values that
// were set are kept per handle, no drawing; hits only on the mesh bounds of scene objects.
package com.meta.spatial.stubs.engine

import android.graphics.SurfaceTexture
import android.view.Surface
import com.meta.spatial.core.Bound2D
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.Anchor
import com.meta.spatial.runtime.AnimationTrack
import com.meta.spatial.runtime.ControllerPose
import com.meta.spatial.runtime.HitInfo
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** How long the teleport arc is followed, in seconds of flight. */
private const val ARC_SECONDS = 2f

/**
 * Robolectric puts each annotated class's native methods in place of the ones here, so the
 * runtime's Kotlin code runs on the JVM without the engine library. Where the engine would query
 * the headset, load assets or render, these methods return fixed values (identity poses and
 * matrices, zero counts, empty arrays, completed futures) or do nothing. Setters record their
 * arguments under the handle, keyed by the native method's name, and later calls read them back:
 * the viewer pose, the material lists and the two hit tests. Only boxes, quads, rounded boxes,
 * panels, spheres and meshes built from positions get bounds, so segments and arcs pass through
 * domes, sky boxes, axes, cylinder and equirect surfaces, GLB meshes and meshes built from a
 * triangle mesh.
 */
private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

private fun boundsOf(positions: FloatArray): Bound3D {
  // With fewer than three floats there is no vertex, so the default Bound3D is returned. Trailing
  // floats that do not fill a whole vertex are ignored, so 7 floats give the bounds of the first
  // two vertices.
  if (positions.size < 3) return Bound3D()
  val min = Vector3(Float.MAX_VALUE)
  val max = Vector3(-Float.MAX_VALUE)
  for (i in 0 until positions.size / 3) {
    min.x = minOf(min.x, positions[i * 3])
    min.y = minOf(min.y, positions[i * 3 + 1])
    min.z = minOf(min.z, positions[i * 3 + 2])
    max.x = maxOf(max.x, positions[i * 3])
    max.y = maxOf(max.y, positions[i * 3 + 1])
    max.z = maxOf(max.z, positions[i * 3 + 2])
  }
  return Bound3D(min, max)
}

@Implements(className = "com.meta.spatial.runtime.Scene", isInAndroidSdk = false)
class ShadowScene {
  @Implementation
  fun nativeSetViewOrigin(appInst: Long, x: Float, y: Float, z: Float, degRotation: Float) {
    Engine.put(appInst, "SetViewOrigin", listOf(x, y, z, degRotation))
  }

  @Implementation
  fun nativeSetLightingEnvironment(appInst: Long, ambientColorR: Float, ambientColorG: Float, ambientColorB: Float, sunColorR: Float, sunColorG: Float, sunColorB: Float, sunDirectionX: Float, sunDirectionY: Float, sunDirectionZ: Float, environmentIntensity: Float) {
    Engine.put(appInst, "SetLightingEnvironment", listOf(ambientColorR, ambientColorG, ambientColorB, sunColorR, sunColorG, sunColorB, sunDirectionX, sunDirectionY, sunDirectionZ, environmentIntensity))
  }

  @Implementation
  fun nativeSetBackfillColor(appInst: Long, r: Float, g: Float, b: Float, a: Float) {
    Engine.put(appInst, "SetBackfillColor", listOf(r, g, b, a))
  }

  @Implementation
  fun nativeSetDepthParams(appInst: Long, minDepth: Float, maxDepth: Float) {
    Engine.put(appInst, "SetDepthParams", listOf(minDepth, maxDepth))
  }

  @Implementation
  fun nativeSetVirtualCameraPose(appInst: Long, posePosX: Float, posePosY: Float, posePosZ: Float, poseQuatW: Float, poseQuatX: Float, poseQuatY: Float, poseQuatZ: Float) {
    Engine.put(appInst, "SetVirtualCameraPose", listOf(posePosX, posePosY, posePosZ, poseQuatW, poseQuatX, poseQuatY, poseQuatZ))
  }

  @Implementation
  fun nativeEnableVirtualCamera(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "EnableVirtualCamera", listOf(enabled))
  }

  /**
   * Always the same pair of offsets, 0.064 apart along x, whatever was set for the scene; the
   * headset state that the engine reads is not consulted.
   */
  @Implementation
  fun nativeGetEyeOffsets(appInst: Long): Pair<Vector3, Vector3> =
      Pair(Vector3(-0.032f, 0f, 0f), Vector3(0.032f, 0f, 0f))

  @Implementation
  fun nativeEnablePassthrough(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "EnablePassthrough", listOf(enabled))
  }

  @Implementation
  fun nativeEnableHolePunching(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "EnableHolePunching", listOf(enabled))
  }

  @Implementation
  fun nativeEnableEnvironmentDepth(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "EnableEnvironmentDepth", listOf(enabled))
  }

  @Implementation
  fun nativeGetViewerPose(appInst: Long): Pose {
    // The viewer stands at the view origin, or at the virtual camera while that is enabled.
    val camera = Engine.get<List<Float>>(appInst, "SetVirtualCameraPose")
    // The pose follows only values stored through this shadow, never tracking. The virtual camera
    // wins only once both its pose and an enabled flag of true are stored. Otherwise the stored
    // view origin is used, with its rotation passed as the middle Euler argument. With neither
    // stored, the result is the identity Pose.
    if (camera != null && Engine.get<List<Boolean>>(appInst, "EnableVirtualCamera")?.get(0) == true) {
      return Pose(Vector3(camera[0], camera[1], camera[2]), Quaternion(camera[3], camera[4], camera[5], camera[6]))
    }
    val o = Engine.get<List<Float>>(appInst, "SetViewOrigin") ?: return Pose()
    return Pose(Vector3(o[0], o[1], o[2]), Quaternion(0f, o[3], 0f))
  }

  @Implementation
  fun nativeEnableMrPlaneTracker(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "EnableMrPlaneTracker", listOf(enabled))
  }

  @Implementation
  fun nativeSetPassthroughLut(appInst: Long, lut: IntArray?) {
    Engine.put(appInst, "SetPassthroughLut", listOf(lut))
  }

  // The nearest hit of the segment on the mesh bounds of the scene's visible objects, each box placed
  // by the object's position, rotation and scale. The uv runs across the face hit, v downwards as on
  // a panel; a segment starting inside a box does not hit it.
  @Implementation
  fun nativeLineSegmentIntersect(appInst: Long, dmInst: Long, fx: Float, fy: Float, fz: Float, tx: Float, ty: Float, tz: Float): HitInfo? {
    val from = Vector3(fx, fy, fz)
    val seg = Vector3(tx - fx, ty - fy, tz - fz)
    var best: HitInfo? = null
    for (obj in Engine.get<Set<Long>>(appInst, "SceneObjects").orEmpty()) {
      val b = Engine.get<Long>(obj, "Mesh")?.let { Engine.get<Bound3D>(it, "Bounds") } ?: continue
      if (Engine.get<List<Boolean>>(obj, "SetVisible")?.get(0) == false) continue
      val p = Engine.get<List<Float>>(obj, "SetPosition")?.let { Vector3(it[0], it[1], it[2]) } ?: Vector3(0f)
      val q = Engine.get<List<Float>>(obj, "SetRotationQuat")?.let { Quaternion(it[3], it[0], it[1], it[2]) }
          ?: Engine.get<List<Float>>(obj, "SetRotation")?.map { Math.toDegrees(it.toDouble()).toFloat() }?.let { Quaternion(it[0], it[1], it[2]) }
          ?: Quaternion()
      val s = Engine.get<List<Float>>(obj, "SetScale") ?: listOf(1f, 1f, 1f)
      val lo = q.inverse() * (from - p)
      val ld = q.inverse() * seg
      val o = floatArrayOf(lo.x / s[0], lo.y / s[1], lo.z / s[2])
      val d = floatArrayOf(ld.x / s[0], ld.y / s[1], ld.z / s[2])
      val min = floatArrayOf(b.min.x, b.min.y, b.min.z)
      val max = floatArrayOf(b.max.x, b.max.y, b.max.z)
      // Worked case: a box from (-1,-1,-1) to (1,1,1) at the origin, with no rotation or scale,
      // hit by a segment from (0,0,5) to (0,0,-5). The x and y slabs are skipped. On z, t0 is 0.4
      // and the far value is 0.6, so enter is 0.4 on axis 2. The distance is 4, the point is
      // (0,0,1) and the normal is (0,0,1). The uv is (0.5, 0.5).
      var enter = 0f
      var exit = 1f
      var axis = -1
      for (i in 0..2) {
        if (d[i] == 0f) {
          // A segment parallel to a slab that lies outside it can never enter the box. Setting
          // exit below zero makes the test that follows reject the box.
          if (o[i] < min[i] || o[i] > max[i]) exit = -1f
          continue
        }
        val t0 = minOf((min[i] - o[i]) / d[i], (max[i] - o[i]) / d[i])
        if (t0 > enter) {
          enter = t0
          axis = i
        }
        exit = minOf(exit, maxOf((min[i] - o[i]) / d[i], (max[i] - o[i]) / d[i]))
      }
      val distance = enter * seg.length()
      // axis stays -1 only when no slab pushed enter above zero, which is the inside-start case. A
      // later box at exactly the same distance does not replace the earlier one.
      if (axis < 0 || enter > exit || (best != null && best.distance <= distance)) continue
      val n = FloatArray(3).also { it[axis] = if (d[axis] > 0f) -1f else 1f }
      val (a, c) = (0..2).filter { it != axis }
      val frac = { i: Int -> (o[i] + d[i] * enter - min[i]) / (max[i] - min[i]) }
      // An object made with entity id 0 yields a hit with a null entity.
      val entId = Engine.get<Long>(obj, "Entity") ?: 0L
      best = HitInfo(if (entId == 0L) null else Entity(entId), obj, 0, 0, distance, from + seg * enter,
          q * Vector3(n[0], n[1], n[2]), Vector2(frac(a), 1f - frac(c)))
    }
    return best
  }

  // The arc from f launched with velocity d under gravity g, followed for ARC_SECONDS in `steps`
  // segments: the first segment that hits, by the test above, gives the hit.
  @Implementation
  fun nativeRayArcIntersect(appInst: Long, dmInst: Long, fx: Float, fy: Float, fz: Float, dx: Float, dy: Float, dz: Float, gx: Float, gy: Float, gz: Float, steps: Int, aarrggbb: Int): HitInfo? {
    val at = { t: Float -> Vector3(fx + dx * t + gx * t * t / 2, fy + dy * t + gy * t * t / 2, fz + dz * t + gz * t * t / 2) }
    for (i in 0 until steps) {
      // With steps = 4 the segments span flight times 0–0.5, 0.5–1, 1–1.5 and 1.5–2 seconds. A
      // steps value of zero or less tests nothing and gives null.
      val a = at(ARC_SECONDS * i / steps)
      val b = at(ARC_SECONDS * (i + 1) / steps)
      nativeLineSegmentIntersect(appInst, dmInst, a.x, a.y, a.z, b.x, b.y, b.z)?.let { return it }
    }
    return null
  }

  @Implementation
  fun nativeDrawDebugLine(appInst: Long, fx: Float, fy: Float, fz: Float, tx: Float, ty: Float, tz: Float, startColor: Int, endColor: Int, displayCount: Int) {}

  @Implementation
  fun nativeUpdateIBLEnvironment(appInst: Long, envFile: String) {
    Engine.put(appInst, "UpdateIBLEnvironment", listOf(envFile))
  }

  @Implementation
  fun nativeSetGlobalAttributeVector4(appInst: Long, name: String, x: Float, y: Float, z: Float, w: Float) {
    Engine.put(appInst, "GlobalAttribute:$name", listOf(x, y, z, w))
  }

  @Implementation
  fun nativeClearGlobalAttribute(appInst: Long, name: String) {
    Engine.remove(appInst, "GlobalAttribute:$name")
  }

  @Implementation
  fun nativeClearAllGlobalAttributes(appInst: Long) {
    // Removes every key carrying the prefix, that is, every global attribute set by name, and
    // leaves the scene's other stored values alone.
    Engine.removeIf(appInst) { it.startsWith("GlobalAttribute:") }
  }

  @Implementation
  fun nativePlaySpatialSceneAudio(appInst: Long, channel: String?, soundfile: Long, volume: Float, x: Float, y: Float, z: Float, looping: Boolean) {}

  @Implementation
  fun nativePlaySpatialSceneAudio(appInst: Long, channel: String?, soundfile: Long, volume: Float, entID: Long, looping: Boolean) {}

  @Implementation
  fun nativePlaySceneAudio(appInst: Long, channel: String?, soundfile: Long, volume: Float, looping: Boolean) {}

  @Implementation
  fun nativePlayBackgroundSceneAudio(appInst: Long, soundfile: Long, volume: Float, looping: Boolean) {}

  @Implementation
  fun nativeStopBackgroundSound(appInst: Long) {}

  @Implementation
  fun nativeStopSound(appInst: Long, channel: String) {}

  @Implementation
  fun nativeSetAudioEnabled(appInst: Long, enabled: Boolean) {
    Engine.put(appInst, "SetAudioEnabled", listOf(enabled))
  }

  @Implementation
  fun nativeSetAudioFocused(appInst: Long, focused: Boolean) {
    Engine.put(appInst, "SetAudioFocused", listOf(focused))
  }

  @Implementation
  fun nativeSetReferenceSpace(appInst: Long, space: Int) {
    Engine.put(appInst, "SetReferenceSpace", listOf(space))
  }

  @Implementation
  fun nativeResetSessionStartPose(appInst: Long) {}

  @Implementation
  fun nativeGetSessionStartPose(appInst: Long): Pose = Pose()

  @Implementation
  fun nativeTickMRScene(appInst: Long) {}

  @Implementation
  fun nativeGetSpaceRoomLayout(appInst: Long, anchorHandle: Long): Anchor.RoomLayout =
      Anchor.RoomLayout(UUID(0L, 0L), UUID(0L, 0L), arrayOf())

  @Implementation
  fun nativeGetSpaceTriangleMesh(appInst: Long, anchor: Long): Anchor.SpaceTriangleMesh =
      Anchor.SpaceTriangleMesh(arrayOf(), intArrayOf())

  @Implementation
  fun nativeRequestSceneCapture(appInst: Long): CompletableFuture<Unit> =
      CompletableFuture.completedFuture(Unit)

  @Implementation
  // The device has no stored spaces.
  fun nativeDiscoverSpaces(appInst: Long, fetchOptions: Anchor.FetchOptions): CompletableFuture<Array<Anchor>> =
      CompletableFuture.completedFuture(arrayOf())

  @Implementation
  fun nativeSetSpaceComponentStatus(appInst: Long, anchorHandle: Long, type: Anchor.SpaceComponentType, enable: Boolean, timeoutNs: Long): CompletableFuture<Void> =
      CompletableFuture.completedFuture(null)

  @Implementation
  fun nativeGetSpaceContainer(appInst: Long, anchorHandle: Long): Array<UUID> = arrayOf()

  @Implementation
  fun nativeGetAnchorSemanticLabels(appInst: Long, anchorHandle: Long): String = ""

  @Implementation
  fun nativeGetAnchorBoundingBox3D(appInst: Long, anchorHandle: Long): Bound3D? = null

  @Implementation
  fun nativeGetAnchorBoundingBox2D(appInst: Long, anchorHandle: Long): Bound2D? = null

  @Implementation
  fun nativeGetAnchorBoundary2D(appInst: Long, anchorHandle: Long): Array<Vector2> = arrayOf()

  @Implementation
  fun nativeGetAnchorPose(appInst: Long, anchorHandle: Long): Pose = Pose()

  @Implementation
  fun nativeQueryAllObjectAnchors(appInst: Long) {}

  @Implementation
  fun nativeQueryAllPlaneAnchors(appInst: Long) {}

  @Implementation
  fun nativeQueryAllAnchors(appInst: Long) {}

  @Implementation
  fun nativeIsQueryAllAnchorsComplete(appInst: Long): Boolean = true

  @Implementation
  fun nativeGetNumberOfAnchors(appInst: Long): Int = 0

  @Implementation
  fun nativeGetAnchorSemanticLabels(appInst: Long, index: Int): String = ""

  @Implementation
  fun nativeGetAnchorUUID(appInst: Long, index: Int): String = ""

  @Implementation
  fun nativeGetAnchorBound3D(appInst: Long, index: Int): Bound3D? = null

  @Implementation
  fun nativeGetAnchorBound2D(appInst: Long, index: Int): Bound2D? = null

  @Implementation
  fun nativeGetAnchorPose(appInst: Long, index: Int): Pose = Pose()

  @Implementation
  fun nativeCreateUserAnchor(appInst: Long, tx: Float, ty: Float, tz: Float, qx: Float, qy: Float, qz: Float, qw: Float): Int = Engine.create().toInt()

  @Implementation
  fun nativeDeleteUserAnchor(appInst: Long, uid: Int) {}

  @Implementation
  fun nativeProcessQueries(appInst: Long, dmInst: Long): Boolean = true

  @Implementation
  fun nativeSetPreferredDisplayRate(appInst: Long, frameRate: Float): Boolean = true

  @Implementation
  fun nativeSetExactDisplayRate(appInst: Long, rate: Float): Boolean = true

  @Implementation
  fun nativeIsSystemPassthroughEnabled(appInst: Long): Boolean =
      Engine.get<List<Boolean>>(appInst, "EnablePassthrough")?.get(0) ?: false

  @Implementation
  fun nativeLoadRenderModelMesh(appInst: Long, path: String): Long = Engine.create()

  @Implementation
  fun nativeSetLayerFilters(app: Long, id: Int, filters: Int) {
    // Layer ids come from Engine.create().toInt(), so layer settings are stored under that id
    // widened back to a Long. This is keyed by the layer, not by the app handle.
    Engine.put(id.toLong(), "SetLayerFilters", listOf(filters))
  }

  @Implementation
  fun nativeSetSecureLayers(app: Long, secureLayers: Boolean) {
    Engine.put(app, "SetSecureLayers", listOf(secureLayers))
  }

  @Implementation
  fun nativeSetLayerSecure(app: Long, id: Int, secure: Boolean) {
    Engine.put(id.toLong(), "SetLayerSecure", listOf(secure))
  }

  @Implementation
  fun nativeRemoveLayer(app: Long, id: Int) {}

  @Implementation
  fun nativeSetLayerScale(app: Long, id: Int, x: Float, y: Float, z: Float) {
    Engine.put(id.toLong(), "SetLayerScale", listOf(x, y, z))
  }

  @Implementation
  fun nativeSetLayerColorScaleBias(app: Long, id: Int, scaleR: Float, scaleG: Float, scaleB: Float, scaleA: Float, biasR: Float, biasG: Float, biasB: Float, biasA: Float) {
    Engine.put(id.toLong(), "SetLayerColorScaleBias", listOf(scaleR, scaleG, scaleB, scaleA, biasR, biasG, biasB, biasA))
  }

  @Implementation
  fun nativeSetLayerAlphaBlend(app: Long, id: Int, srcFactorColor: Int, dstFactorColor: Int, srcFactorAlpha: Int, dstFactorAlpha: Int) {
    Engine.put(id.toLong(), "SetLayerAlphaBlend", listOf(srcFactorColor, dstFactorColor, srcFactorAlpha, dstFactorAlpha))
  }

  @Implementation
  fun nativeSetLayerZIndex(app: Long, id: Int, zIndex: Int) {
    Engine.put(id.toLong(), "SetLayerZIndex", listOf(zIndex))
  }

  @Implementation
  fun nativeSetLayerClip(app: Long, id: Int, minLeftU: Float, minLeftV: Float, maxLeftU: Float, maxLeftV: Float, minRightU: Float, minRightV: Float, maxRightU: Float, maxRightV: Float) {
    Engine.put(id.toLong(), "SetLayerClip", listOf(minLeftU, minLeftV, maxLeftU, maxLeftV, minRightU, minRightV, maxRightU, maxRightV))
  }

  @Implementation
  fun nativeCreateQuadLayer(app: Long, sceneSwapChain: Long, dimW: Float, dimH: Float, pivotX: Float, pivotY: Float, stereoMode: Int, sceneObject: Long): Int = Engine.create().toInt()

  @Implementation
  fun nativeCreateCylinderLayer(app: Long, sceneSwapChain: Long, radius: Float, centralAngle: Float, aspectRatio: Float, pivotX: Float, pivotY: Float, stereoMode: Int, sceneObject: Long): Int = Engine.create().toInt()

  @Implementation
  fun nativeCreateEquirectLayer(app: Long, sceneSwapChain: Long, radius: Float, centralHorizontalAngle: Float, upperVerticalAngle: Float, lowerVerticalAngle: Float, pivotX: Float, pivotY: Float, stereoMode: Int, sceneObject: Long): Int = Engine.create().toInt()

  @Implementation
  fun nativeUpdateQuadLayer(app: Long, id: Int, dimW: Float, dimH: Float, pivotX: Float, pivotY: Float, stereoMode: Int) {
    Engine.put(id.toLong(), "UpdateQuadLayer", listOf(dimW, dimH, pivotX, pivotY, stereoMode))
  }

  @Implementation
  fun nativeUpdateCylinderLayer(app: Long, id: Int, radius: Float, centralAngle: Float, aspectRatio: Float, pivotX: Float, pivotY: Float, stereoMode: Int) {
    Engine.put(id.toLong(), "UpdateCylinderLayer", listOf(radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode))
  }

  @Implementation
  fun nativeUpdateEquirectLayer(app: Long, id: Int, radius: Float, centralHorizontalAngle: Float, upperVerticalAngle: Float, lowerVerticalAngle: Float, pivotX: Float, pivotY: Float, stereoMode: Int) {
    Engine.put(id.toLong(), "UpdateEquirectLayer", listOf(radius, centralHorizontalAngle, upperVerticalAngle, lowerVerticalAngle, pivotX, pivotY, stereoMode))
  }

  @Implementation
  fun nativeSetSkipRender(appInst: Long, skipRender: Boolean) {
    Engine.put(appInst, "SetSkipRender", listOf(skipRender))
  }

  @Implementation
  fun nativeSetGlobalTransformScale(appInst: Long, scaleX: Float, scaleY: Float, scaleZ: Float) {
    Engine.put(appInst, "SetGlobalTransformScale", listOf(scaleX, scaleY, scaleZ))
  }

  @Implementation
  fun nativeGetControllerPoseAtTime(handle: Long, isLeftHandle: Boolean, time: Long): ControllerPose =
      ControllerPose(Pose(), 0)

  @Implementation
  fun nativeReloadShaders(appInst: Long, baseDir: String, vertexShaders: Array<String>, fragmentShaders: Array<String>) {}

  @Implementation
  fun nativeSetColorSpace(appInst: Long, colorSpace: Int) {
    Engine.put(appInst, "SetColorSpace", listOf(colorSpace))
  }

  @Implementation
  fun nativeGetRuntimeName(appInst: Long): Int = 0

  @Implementation
  fun nativeGetOpenXrInstanceHandle(appInst: Long): Long = 0L

  @Implementation
  fun nativeGetOpenXrSessionHandle(appInst: Long): Long = 0L

  @Implementation
  fun nativeGetOpenXrGetInstanceProcAddrHandle(appInst: Long): Long = 0L

  @Implementation
  // No body tracking on this device.
  fun nativeUpdateBodyTrackingBuffersAtTime(appInst: Long, jointsBuffer: ByteBuffer, skeletonBuffer: ByteBuffer, time: Long): Boolean = false

  @Implementation
  fun nativeGetSkeletonChangedCount(appInst: Long): Int = 0

  @Implementation
  fun nativeGetBodyJointCount(appInst: Long): Int = 0

  @Implementation
  fun nativeSetBodyTrackingJointSet(appInst: Long, jointSet: Int) {
    Engine.put(appInst, "SetBodyTrackingJointSet", listOf(jointSet))
  }

  @Implementation
  fun nativeSetBodyTrackingFidelity(appInst: Long, fidelity: Int) {
    Engine.put(appInst, "SetBodyTrackingFidelity", listOf(fidelity))
  }

}

@Implements(className = "com.meta.spatial.runtime.PanelSurface", isInAndroidSdk = false)
class ShadowPanelSurface {
  @Implementation
  fun nativeCreateImageReaderSwapchain(scene: Long, w: Int, h: Int, swapchain: Long, textureHandle: Long, fragmentShader: String): Long = Engine.create()

  @Implementation
  fun nativeCreateImageReader(scene: Long, w: Int, h: Int, textureHandle: Long, fragmentShader: String): Long = Engine.create()

  @Implementation
  fun nativeImageReaderDestroy(imageReader: Long) {
    Engine.destroy(imageReader)
  }

  /**
   * The surface is made on the first request for this reader and the same one is returned
   * afterwards. Destroying the reader drops it along with the other stored values.
   */
  @Implementation
  fun nativeImageReaderGetSurface(imageReader: Long): Surface =
      Engine.getOrPut(imageReader, "Surface") { Surface(SurfaceTexture(0)) }

}

@Implements(className = "com.meta.spatial.runtime.SceneObject", isInAndroidSdk = false)
class ShadowSceneObject {
  /**
   * The new object joins the scene's set of objects, which is the set the segment and arc tests
   * walk. Without this step, objects could never be hit.
   */
  @Implementation
  fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long =
      Engine.create("Mesh" to mesh, "Entity" to entId, "Name" to name)
          .also { Engine.getOrPut(scene, "SceneObjects") { mutableSetOf<Long>() }.add(it) }

  @Implementation
  fun nativeSetMesh(scene: Long, handle: Long, mesh: Long) {
    Engine.put(handle, "Mesh", mesh)
  }

  @Implementation
  fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float) {
    Engine.put(sceneObject, "SetPosition", listOf(x, y, z))
  }

  @Implementation
  fun nativeSetRotation(sceneObject: Long, x: Float, y: Float, z: Float) {
    Engine.put(sceneObject, "SetRotation", listOf(x, y, z))
  }

  @Implementation
  fun nativeSetRotationQuat(sceneObject: Long, x: Float, y: Float, z: Float, w: Float) {
    Engine.put(sceneObject, "SetRotationQuat", listOf(x, y, z, w))
  }

  @Implementation
  fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float) {
    Engine.put(sceneObject, "SetScale", listOf(x, y, z))
  }

  @Implementation
  fun nativeSetFootprintScale(sceneObject: Long, x: Float, y: Float, z: Float) {
    Engine.put(sceneObject, "SetFootprintScale", listOf(x, y, z))
  }

  @Implementation
  fun nativeUpdateAnimationTrackToTime(sceneObject: Long, track: Int, time: Float) {
    Engine.put(sceneObject, "UpdateAnimationTrackToTime", listOf(track, time))
  }

  @Implementation
  fun nativeSetLocalNodeTransform(sceneObject: Long, node: Int, tx: Float, ty: Float, tz: Float, qx: Float, qy: Float, qz: Float, qw: Float) {
    Engine.put(sceneObject, "SetLocalNodeTransform", listOf(node, tx, ty, tz, qx, qy, qz, qw))
  }

  @Implementation
  fun nativeSetLocalNodeTransformBatch(sceneObject: Long, nodes: IntArray, transforms: FloatArray, components: Int) {
    Engine.put(sceneObject, "SetLocalNodeTransformBatch", listOf(nodes, transforms, components))
  }

  @Implementation
  fun nativeSetLocalNodeTransformRange(sceneObject: Long, fromNode: Int, toNode: Int, transforms: FloatArray, components: Int) {
    Engine.put(sceneObject, "SetLocalNodeTransformRange", listOf(fromNode, toNode, transforms, components))
  }

  @Implementation
  fun nativeUpdateNodeLocalTransformToObjectTransform(sceneObject: Long, node: Int, tx: Float, ty: Float, tz: Float, qx: Float, qy: Float, qz: Float, qw: Float) {
    Engine.put(sceneObject, "UpdateNodeLocalTransformToObjectTransform", listOf(node, tx, ty, tz, qx, qy, qz, qw))
  }

  @Implementation
  fun nativeDestroy(scene: Long, sceneObject: Long) {
    // Needs the same scene handle the object was created with; otherwise the object's handle
    // remains in that scene's set after being destroyed.
    Engine.get<MutableSet<Long>>(scene, "SceneObjects")?.remove(sceneObject)
    Engine.destroy(sceneObject)
  }

  @Implementation
  fun nativeSetVisible(sceneObject: Long, isVisible: Boolean) {
    Engine.put(sceneObject, "SetVisible", listOf(isVisible))
  }

  @Implementation
  fun nativeShouldFrustumCull(sceneObject: Long, cull: Boolean) {}

  @Implementation
  fun nativeFireInteractivityEvent(scene: Long, sceneObject: Long, entId: Long, eventKey: String) {}

  @Implementation
  fun nativeSceneObjectMarkDirty(scene: Long, sceneObject: Long) {}

  /**
   * Reads the materials stored on the object's current mesh, so the result follows nativeSetMesh.
   * A copy is returned, so changing the array leaves the stored list unchanged. A mesh without
   * materials gives an empty array.
   */
  @Implementation
  fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray =
      Engine.get<Long>(sceneObject, "Mesh")?.let { Engine.get<LongArray>(it, "Materials")?.copyOf() }
          ?: longArrayOf()

  @Implementation
  fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray =
      nativePopulateMaterials(scene, sceneObject)

}

@Implements(className = "com.meta.spatial.runtime.SceneObject\$Companion", isInAndroidSdk = false)
class ShadowSceneObjectCompanion {
  @Implementation
  fun nativeSetLocalNodeTransformsBatchMultiObject(sceneObjects: LongArray, transforms: FloatArray, components: Int) {}

  @Implementation
  fun nativeSetLocalNodeTransformsBatchMultiObjectSparse(sceneObjects: LongArray, nodes: IntArray, transforms: FloatArray, components: Int) {}

}

@Implements(className = "com.meta.spatial.runtime.SceneAudioPlayer", isInAndroidSdk = false)
class ShadowSceneAudioPlayer {
  @Implementation
  fun nativePlaySpatialSceneAudio(appInst: Long, channel: String, soundfile: Long, volume: Float, x: Float, y: Float, z: Float, looping: Boolean) {}

  @Implementation
  fun nativeSetVolume(appInst: Long, channel: String, volume: Float) {
    Engine.put(appInst, "SetVolume", listOf(channel, volume))
  }

  @Implementation
  fun nativeSetPitch(appInst: Long, channel: String, pitch: Float) {
    Engine.put(appInst, "SetPitch", listOf(channel, pitch))
  }

  @Implementation
  fun nativeStopSound(appInst: Long, channel: String) {}

  @Implementation
  fun nativeUpdateSpatialSound(appInst: Long, channel: String, x: Float, y: Float, z: Float) {
    Engine.put(appInst, "UpdateSpatialSound", listOf(channel, x, y, z))
  }

}

@Implements(className = "com.meta.spatial.runtime.SceneLight", isInAndroidSdk = false)
class ShadowSceneLight {
  @Implementation
  fun nativeUpdateLight(handle: Long, posX: Float, posY: Float, posZ: Float, range: Float, colorR: Float, colorG: Float, colorB: Float, intensity: Float, dirX: Float, dirY: Float, dirZ: Float, spotOuterAngle_rad: Float, spotInnerAngle_rad: Float, type: Int, castsShadow: Boolean): Boolean = true

  @Implementation
  fun nativeDestroyLight(handle: Long): Boolean = true

  @Implementation
  fun nativeSetLightEnabled(handle: Long, enabled: Boolean): Boolean = true

  @Implementation
  fun nativeSetProjectionTexture(handle: Long, textureHandle: Long): Boolean = true

}

@Implements(className = "com.meta.spatial.runtime.SceneLight\$Companion", isInAndroidSdk = false)
class ShadowSceneLightCompanion {
  @Implementation
  fun nativeCreateLight(posX: Float, posY: Float, posZ: Float, range: Float, colorR: Float, colorG: Float, colorB: Float, intensity: Float, dirX: Float, dirY: Float, dirZ: Float, spotOuterAngle_rad: Float, spotInnerAngle_rad: Float, type: Int, castsShadow: Boolean): Long = Engine.create()

}

@Implements(className = "com.meta.spatial.runtime.GLTFStats", isInAndroidSdk = false)
class ShadowGLTFStats {
  companion object {
    @JvmStatic @Implementation
    fun nativeGetStats(): LongArray = longArrayOf()

    @JvmStatic @Implementation
    fun nativeReset() {}

  }
}

@Implements(className = "com.meta.spatial.runtime.SceneSwapchain\$Companion", isInAndroidSdk = false)
class ShadowSceneSwapchainCompanion {
  @Implementation
  fun nativeCreateAsAndroid(w: Int, h: Int, isProtected: Boolean): Long = Engine.create()

  @Implementation
  fun nativeCreate(width: Int, height: Int, numberOfMipmaps: Int): Long = Engine.create()

}

@Implements(className = "com.meta.spatial.runtime.SceneSwapchain", isInAndroidSdk = false)
class ShadowSceneSwapchain {
  @Implementation
  fun nativeGetSurface(swapchain: Long): Surface? =
      Engine.getOrPut(swapchain, "Surface") { Surface(SurfaceTexture(0)) }

  @Implementation
  fun nativeGetPlatformSwapchain(swapchain: Long): Long = 0L

  @Implementation
  fun nativeDestroy(swapchain: Long) {
    Engine.destroy(swapchain)
  }

  @Implementation
  fun nativeUpdateSampler(swapchain: Long, magFilter: Int, minFilter: Int, mipmapMode: Int, addressModeU: Int, addressModeV: Int, lodBias: Float) {
    Engine.put(swapchain, "UpdateSampler", listOf(magFilter, minFilter, mipmapMode, addressModeU, addressModeV, lodBias))
  }

}

@Implements(className = "com.meta.spatial.runtime.SceneMesh", isInAndroidSdk = false)
class ShadowSceneMesh {
  /**
   * Counts only materials passed in at creation. A GLB loaded without a materials array reports 0.
   */
  @Implementation
  fun nativeGetMaterialCount(mesh: Long): Int = Engine.get<LongArray>(mesh, "Materials")?.size ?: 0

  @Implementation
  fun nativePopulateMaterials(mesh: Long): LongArray =
      Engine.get<LongArray>(mesh, "Materials")?.copyOf() ?: longArrayOf()

  @Implementation
  fun nativeGetMaterialIndexForNodeMeshElement(mesh: Long, nodeId: Int, meshElementId: Int): Int = 0

  @Implementation
  fun nativeGetAnimationTracks(mesh: Long): Array<AnimationTrack> = arrayOf()

  @Implementation
  fun nativeGetMaterialIndex(mesh: Long, material: String): Int = 0

  @Implementation
  fun nativeGetMaterialName(mesh: Long, materialIndex: Int): String = ""

  @Implementation
  fun nativeCreateBoxWithMaterial(minx: Float, miny: Float, minz: Float, maxx: Float, maxy: Float, maxz: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material), "Bounds" to Bound3D(Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz)))

  /**
   * The sphere is stood in for by its cube of side 2·radius. Hits land on the cube's faces, and
   * their normals and uv belong to those faces, not to a sphere.
   */
  @Implementation
  fun nativeCreateSphereWithMaterial(radius: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material), "Bounds" to Bound3D(Vector3(-radius), Vector3(radius)))

  @Implementation
  fun nativeGetNodeCount(mesh: Long): Int = 0

  @Implementation
  fun nativeGetNodeName(mesh: Long, index: Int): String = ""

  /**
   * Every node matrix is the identity, matching nativeGetNodeCount reporting no nodes.
   */
  @Implementation
  fun nativeGetNodeLocalMatrix(mesh: Long, index: Int): Matrix44 = Matrix44.fromFloatArray(IDENTITY)

  @Implementation
  fun nativeCalculateNodeGlobalMatrix(mesh: Long, index: Int): Matrix44 = Matrix44.fromFloatArray(IDENTITY)

  @Implementation
  fun nativeComputeCombinedBounds(mesh: Long): Bound3D = Engine.get<Bound3D>(mesh, "Bounds") ?: Bound3D()

  @Implementation
  fun nativeUpdateWithTriangleMesh(mesh: Long, triMesh: Long, updateBVH: Boolean) {
    Engine.put(mesh, "UpdateWithTriangleMesh", listOf(triMesh, updateBVH))
  }

  @Implementation
  fun nativeUpdateCylinderSurface(mesh: Long, radius: Float, height: Float, fractionOfCircle: Float) {
    Engine.put(mesh, "UpdateCylinderSurface", listOf(radius, height, fractionOfCircle))
  }

  @Implementation
  fun nativeUpdateGeometryDirect(mesh: Long, positionsPtr: Long, normalsPtr: Long, uvsPtr: Long, colorsPtr: Long, indicesPtr: Long, vertexCount: Int, indexCount: Int, updateBVH: Boolean) {
    Engine.put(mesh, "UpdateGeometryDirect", listOf(positionsPtr, normalsPtr, uvsPtr, colorsPtr, indicesPtr, vertexCount, indexCount, updateBVH))
  }

  @Implementation
  fun nativeUpdateGeometryDirectWithMaterialRanges(mesh: Long, positionsPtr: Long, normalsPtr: Long, uvsPtr: Long, colorsPtr: Long, indicesPtr: Long, vertexCount: Int, indexCount: Int, materialRanges: IntArray, updateBVH: Boolean) {
    Engine.put(mesh, "UpdateGeometryDirectWithMaterialRanges", listOf(positionsPtr, normalsPtr, uvsPtr, colorsPtr, indicesPtr, vertexCount, indexCount, materialRanges, updateBVH))
  }

  @Implementation
  fun nativeSetGeometryWriter(mesh: Long, positionsPtr: Long, normalsPtr: Long, uvsPtr: Long, colorsPtr: Long, indicesPtr: Long, vertexCount: Int, indexCount: Int, materialRanges: IntArray) {
    Engine.put(mesh, "SetGeometryWriter", listOf(positionsPtr, normalsPtr, uvsPtr, colorsPtr, indicesPtr, vertexCount, indexCount, materialRanges))
  }

  // The file a loaded mesh was read from (no textures or buffers are known): the asset path of an
  // apk:/// file, the device path of a file:// one.
  @Implementation
  fun nativeGetAssociatedFiles(handle: Long): Array<String?>? =
      Engine.get<String>(handle, "File")?.let { arrayOf(it.removePrefix("apk:///").removePrefix("file://")) }

  @Implementation
  fun nativeCreateGlb(filename: String, defaultShaderOverride: String, defaultSceneOverride: Int): Long =
      Engine.create("File" to filename)

  @Implementation
  fun nativeCreateGlbWithMaterials(filename: String, materials: LongArray, defaultSceneOverride: Int): Long =
      Engine.create("Materials" to materials.copyOf(), "File" to filename)

  companion object {
    @JvmStatic @Implementation
    fun nativeDestroyStatic(handle: Long) {
      Engine.destroy(handle)
    }

  }
}

@Implements(className = "com.meta.spatial.runtime.SceneMesh\$Companion", isInAndroidSdk = false)
class ShadowSceneMeshCompanion {
  @Implementation
  fun nativeCreateDomeWithMaterial(radius: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material))

  @Implementation
  fun nativeCreateAxisWithMaterial(size: Float, thickness: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material))

  @Implementation
  fun nativeCreateSkyBoxWithMaterial(radius: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material))

  @Implementation
  fun nativeCreateQuadWithMaterial(minx: Float, miny: Float, minz: Float, maxx: Float, maxy: Float, maxz: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material), "Bounds" to Bound3D(Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz)))

  @Implementation
  fun nativeCreateRoundedBoxWithMaterial(minx: Float, miny: Float, minz: Float, maxx: Float, maxy: Float, maxz: Float, radx: Float, rady: Float, radz: Float, material: Long): Long =
      Engine.create("Materials" to longArrayOf(material), "Bounds" to Bound3D(Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz)))

  @Implementation
  fun nativeCreateCylinderSurfaceWithMaterial(radius: Float, height: Float, fractionOfCircle: Float, material: Long, materialBack: Long): Long =
      Engine.create("Materials" to longArrayOf(material, materialBack))

  @Implementation
  fun nativeCreateEquirectSurfaceWithMaterial(radius: Float, centralHorizontalAngle: Float, upperVerticalAngle: Float, lowerVerticalAngle: Float, materialFront: Long): Long =
      Engine.create("Materials" to longArrayOf(materialFront))

  @Implementation
  fun nativeCreatePanelWithMaterials(minx: Float, miny: Float, minz: Float, maxx: Float, maxy: Float, maxz: Float, radx: Float, rady: Float, radz: Float, materialPanel: Long, materialGlass: Long): Long =
      Engine.create("Materials" to longArrayOf(materialPanel, materialGlass), "Bounds" to Bound3D(Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz)))

  @Implementation
  fun nativeCreateMeshWithMaterials(positions: FloatArray, normals: FloatArray, uvs: FloatArray, uv1s: FloatArray, colors: IntArray, indices: IntArray, materialRanges: IntArray, materials: LongArray, createBVH: Boolean): Long =
      Engine.create("Materials" to materials.copyOf(), "Bounds" to boundsOf(positions))

  /**
   * The result has neither materials nor bounds, so it reports no materials and is never hit.
   */
  @Implementation
  fun nativeCreateWithTriangleMesh(handle: Long, createBVH: Boolean): Long = Engine.create()

}

@Implements(className = "com.meta.spatial.runtime.TriangleMesh", isInAndroidSdk = false)
class ShadowTriangleMesh {
  @Implementation
  fun nativeCreateMesh(numberVertices: Int, numberOfIndices: Int, materialRanges: IntArray, materials: LongArray): Long = Engine.create()

  @Implementation
  fun nativeDestroy(h: Long) {
    Engine.destroy(h)
  }

  @Implementation
  fun nativeUpdateGeometry(h: Long, startIndex: Int, positions: FloatArray?, normals: FloatArray?, uvs: FloatArray?, colors: IntArray?) {
    Engine.put(h, "UpdateGeometry", listOf(startIndex, positions, normals, uvs, colors))
  }

  @Implementation
  fun nativeUpdatePrimitives(h: Long, startIndex: Int, indices: IntArray) {
    Engine.put(h, "UpdatePrimitives", listOf(startIndex, indices))
  }

}

@Implements(className = "com.meta.spatial.runtime.SceneAudioAsset", isInAndroidSdk = false)
class ShadowSceneAudioAsset {
  @Implementation
  fun nativeCreateFromLocalFile(appInstanceHandle: Long, filepath: String): Long = Engine.create()

  @Implementation
  fun nativeCanBeSpatialized(appInstanceHandle: Long, handle: Long): Boolean = true

  @Implementation
  fun nativeDuration(appInstanceHandle: Long, handle: Long): Float = 0f

  @Implementation
  fun nativeDestroy(handle: Long) {
    Engine.destroy(handle)
  }

}

@Implements(className = "com.meta.spatial.runtime.SceneTexture", isInAndroidSdk = false)
class ShadowSceneTexture {
  @Implementation
  fun nativeCreateTexture(w: Int, h: Int, mips: Int, magFilter: Int, minFilter: Int, mipmapMode: Int, addressModeU: Int, addressModeV: Int, lodBias: Float): Long = Engine.create()

  @Implementation
  fun nativeUpdate(texture: Long, bb: ByteBuffer, w: Int, h: Int, plane0_stride: Int) {
    Engine.put(texture, "Update", listOf(bb, w, h, plane0_stride))
  }

  @Implementation
  fun nativeUpdateARGB(texture: Long, argb: Int) {
    Engine.put(texture, "UpdateARGB", listOf(argb))
  }

  @Implementation
  fun nativeClear(texture: Long, r: Float, g: Float, b: Float, a: Float) {}

  /**
   * Always reports failure and leaves outColor as the caller filled it.
   */
  @Implementation
  fun nativeReadAverageColor(texture: Long, sampleMipLevel: Int, jitterX: Float, jitterY: Float, outColor: FloatArray): Boolean = false

  companion object {
    @JvmStatic @Implementation
    fun nativeDestroyStatic(handle: Long) {
      Engine.destroy(handle)
    }

    @JvmStatic @Implementation
    fun nativeLoadFile(assetPath: String, magFilter: Int, minFilter: Int, mipmapMode: Int, addressModeU: Int, addressModeV: Int, lodBias: Float): Long = Engine.create()

  }
}

@Implements(className = "com.meta.spatial.runtime.SceneMaterial", isInAndroidSdk = false)
class ShadowSceneMaterial {
  @Implementation
  fun nativeCreateMaterial(texture: Long, mode: Int, shader: String): Long = Engine.create()

  @Implementation
  fun nativeSetRepeat(handle: Long, scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
    Engine.put(handle, "SetRepeat", listOf(scaleX, scaleY, offsetX, offsetY))
  }

  @Implementation
  fun nativeSetRoughnessMetallicnessUnlit(handle: Long, roughness: Float, metallicness: Float, unlit: Float) {
    Engine.put(handle, "SetRoughnessMetallicnessUnlit", listOf(roughness, metallicness, unlit))
  }

  @Implementation
  fun nativeSetStereoParams(handle: Long, view2OffsetX: Float, view2OffsetY: Float, viewScaleX: Float, viewScaleY: Float) {
    Engine.put(handle, "SetStereoParams", listOf(view2OffsetX, view2OffsetY, viewScaleX, viewScaleY))
  }

  @Implementation
  fun nativeSetTexture(handle: Long, binding: String, textureHandle: Long) {
    Engine.put(handle, "SetTexture", listOf(binding, textureHandle))
  }

  @Implementation
  fun nativeSetAlbedoTexture(handle: Long, textureHandle: Long) {
    Engine.put(handle, "SetAlbedoTexture", listOf(textureHandle))
  }

  @Implementation
  fun nativeSetAlbedoColor(handle: Long, argb: Int) {
    Engine.put(handle, "SetAlbedoColor", listOf(argb))
  }

  @Implementation
  fun nativeSetSidedness(handle: Long, sidedness: Int) {
    Engine.put(handle, "SetSidedness", listOf(sidedness))
  }

  @Implementation
  fun nativeSetDepthTest(handle: Long, depthTest: Int) {
    Engine.put(handle, "SetDepthTest", listOf(depthTest))
  }

  @Implementation
  fun nativeSetDepthWrite(handle: Long, depthWrite: Int) {
    Engine.put(handle, "SetDepthWrite", listOf(depthWrite))
  }

  @Implementation
  fun nativeSetBlendMode(handle: Long, blendMode: Int) {
    Engine.put(handle, "SetBlendMode", listOf(blendMode))
  }

  @Implementation
  fun nativeSetSortOrder(handle: Long, sortOrder: Int) {
    Engine.put(handle, "SetSortOrder", listOf(sortOrder))
  }

  @Implementation
  fun nativeSetRenderOrder(handle: Long, renderOrder: Int) {
    Engine.put(handle, "SetRenderOrder", listOf(renderOrder))
  }

  @Implementation
  fun nativeSetColorWrite(handle: Long, mask: Int) {
    Engine.put(handle, "SetColorWrite", listOf(mask))
  }

  @Implementation
  // Each attribute name gets its own index, kept for the material.
  fun nativeGetAttributeIndex(handle: Long, name: String): Int {
    // Indices are given out in order of first request per material: the first name gets 0, the
    // next 1, and asking again for a known name returns its earlier index.
    val names = Engine.getOrPut(handle, "AttributeNames") { ArrayList<String>() }
    if (name !in names) names.add(name)
    return names.indexOf(name)
  }

  @Implementation
  fun nativeSetAttributeTexture(handle: Long, name: String, texture: Long) {
    Engine.put(handle, "Attribute:$name", texture)
  }

  @Implementation
  fun nativeSetAttributeVector4(handle: Long, name: String, x: Float, y: Float, z: Float, w: Float) {
    Engine.put(handle, "Attribute:$name", listOf(x, y, z, w))
  }

  @Implementation
  fun nativeSetAttributeIndexTexture(handle: Long, index: Int, texture: Long) {
    Engine.put(handle, "Attribute:$index", texture)
  }

  @Implementation
  fun nativeSetAttributeIndexVector4(handle: Long, index: Int, x: Float, y: Float, z: Float, w: Float) {
    Engine.put(handle, "Attribute:$index", listOf(x, y, z, w))
  }

  companion object {
    @JvmStatic @Implementation
    fun nativeDestroyStatic(handle: Long) {
      Engine.destroy(handle)
    }

  }
}

@Implements(className = "com.meta.spatial.runtime.SceneMaterial\$Companion", isInAndroidSdk = false)
class ShadowSceneMaterialCompanion {
  @Implementation
  fun nativeCreatePassthroughMaterial(): Long = Engine.create()

  @Implementation
  fun nativeCreateDepthOnlyMaterial(isPrepass: Boolean): Long = Engine.create()

  @Implementation
  fun nativeCreateCustomMaterial(shader: String, names: Array<String>, attrs: IntArray, vertexLayout: Int): Long = Engine.create()

}
