/*
 * Wraps a native scene object, identified by a handle, and forwards transforms, visibility,
 * animation and material queries to it through JNI calls. A handle of zero means no native object
 * exists yet or it has been destroyed; the mesh-taking constructor or setSceneMesh creates it and
 * registers the object with its Scene. Pointer and button input arrives through onPointerEvent and
 * onInput, fans out to registered InputListeners, and is mapped onto click and hover callbacks.
 * Node transforms travel as flat float arrays whose per-node width comes from the companion's
 * component bit flags. Destruction clears the handle and drops the mesh and cached materials.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
public open class SceneObject {
  /**
   * Zero until nativeCreate succeeds and again after destroyInternal; several methods check it
   * before touching native state.
   */
  public var handle: Long = 0
    private set

  public var mesh: SceneMesh? = null
  /**
   * Lazily filled cache of materials; the separate flag below marks it filled, so a fetched empty
   * list is not fetched again.
   */
  private var _materials: List<SceneMaterial>? = null
  private var _materialsPopulated: Boolean = false

  /**
   * Next id handed out by addInputListener; it only grows, so ids are never reused within one
   * object.
   */
  protected var listenerID: Long = 0
  protected var inputListeners = HashMap<Long, InputListener>()
  /**
   * Set by both constructors, so it is initialized before any method can run.
   */
  protected lateinit var scene: Scene
  public val entity: Entity?

  private external fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long

  private external fun nativeSetMesh(scene: Long, handle: Long, mesh: Long)

  private external fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotation(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotationQuat(
      sceneObject: Long,
      x: Float,
      y: Float,
      z: Float,
      w: Float
  )

  private external fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetFootprintScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeUpdateAnimationTrackToTime(
      sceneObject: Long,
      track: Int,
      time: Float
  )

  private external fun nativeSetLocalNodeTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float
  )

  private external fun nativeSetLocalNodeTransformBatch(
      sceneObject: Long,
      nodes: IntArray,
      transforms: FloatArray,
      components: Int
  )

  private external fun nativeSetLocalNodeTransformRange(
      sceneObject: Long,
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int
  )

  private external fun nativeUpdateNodeLocalTransformToObjectTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float
  )

  private external fun nativeDestroy(scene: Long, sceneObject: Long)

  private external fun nativeSetVisible(sceneObject: Long, isVisible: Boolean)

  private external fun nativeShouldFrustumCull(sceneObject: Long, cull: Boolean)

  private external fun nativeFireInteractivityEvent(
      scene: Long,
      sceneObject: Long,
      entId: Long,
      eventKey: String
  )

  private external fun nativeSceneObjectMarkDirty(scene: Long, sceneObject: Long)

  private external fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray

  private external fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray

  /**
   * Creates the native object at once and registers it with the scene; an absent entity is passed
   * to native code as id 0.
   */
  public constructor(
      scene: Scene,
      mesh: SceneMesh,
      name: String,
      entity: Entity? = null,
  ) {
    this.scene = scene
    this.mesh = mesh
    this.entity = entity
    handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0, name)
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  /**
   * Leaves handle at zero; setSceneMesh must be called before the object has native state or joins
   * the scene.
   */
  public constructor(scene: Scene, entity: Entity? = null) {
    this.scene = scene
    this.entity = entity
  }

  /**
   * Does nothing when either this object or its scene has no native handle.
   */
  public fun fireInteractivityEvent(eventKey: String) {
    if (handle != 0L && scene.handle != 0L) {
      nativeFireInteractivityEvent(scene.handle, handle, entity?.id ?: 0, eventKey)
    }
  }

  /**
   * Creates the native object on first use and otherwise swaps the mesh in place; in both cases
   * the scene is told to add this object.
   */
  public open fun setSceneMesh(mesh: SceneMesh, name: String) {
    this.mesh = mesh
    if (handle == 0L) {
      handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0, name)
    } else {
      nativeSetMesh(scene.handle, handle, mesh.handle)
    }
    // Invalidate cached materials since mesh changed
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  /**
   * Forwards to every listener in the map's iteration order.
   */
  public open fun stopInput(sourceOfInput: Entity, downTime: Long) {
    for (inputListener in inputListeners.values) {
      inputListener.stopInput(this, sourceOfInput, downTime)
    }
  }

  /**
   * Empty hook for subclasses.
   */
  public open fun resolveInput() {}

  /**
   * Listeners first get the raw event, then may get a derived callback as well. Hover and Unhover
   * raise hover callbacks only for Select or Grab semantics; Select and Unselect raise onClickDown
   * and onClick only for Select semantics. For example, a Hover with Grab semantics reaches
   * onHoverStart, but a Select with Grab semantics triggers nothing beyond the raw forward.
   */
  public open fun onPointerEvent(
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int = SemanticType.Unknown.id
  ) {
    for (inputListener in inputListeners.values) {
      inputListener.onPointerEvent(this, hitInfo, type, sourceOfInput, scrollInfo, semanticType)
    }

    if (type == PointerEventType.Hover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStart(sourceOfInput)
      }
    } else if (type == PointerEventType.Unhover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStop(sourceOfInput)
      }
    } else if (type == PointerEventType.Select.id) {
      if (semanticType == SemanticType.Select.id) {
        onClickDown(hitInfo, sourceOfInput)
      }
    } else if (type == PointerEventType.Unselect.id) {
      if (semanticType == SemanticType.Select.id) {
        onClick(hitInfo, sourceOfInput)
      }
    }
  }

  public open fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long
  ): Boolean {
    // map runs before any, so every listener sees the event even after one has returned true; with
    // no listeners the result is false.
    val result =
        inputListeners
            .map { (_, listener) ->
              listener.onInput(this, hitInfo, sourceOfInput, changed, buttonState, downTime)
            }
            .any { it }
    return result
  }

  public fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    for (inputListener in inputListeners.values) {
      inputListener.onClickDown(this, hitInfo, sourceOfInput)
    }
  }

  public open fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    for (inputListener in inputListeners.values) {
      inputListener.onClick(this, hitInfo, sourceOfInput)
    }
  }

  public open fun onHoverStart(sourceOfInput: Entity) {
    for (inputListener in inputListeners.values) {
      inputListener.onHoverStart(this, sourceOfInput)
    }
  }

  public open fun onHoverStop(sourceOfInput: Entity) {
    for (inputListener in inputListeners.values) {
      inputListener.onHoverStop(this, sourceOfInput)
    }
  }

  public fun setPosition(x: Float, y: Float, z: Float) {
    nativeSetPosition(handle, x, y, z)
  }

  public fun setPosition(position: Vector3) {
    nativeSetPosition(handle, position.x, position.y, position.z)
  }

  /**
   * Takes angles in degrees and passes each through MathUtils.Deg2Rad before the native call.
   */
  public fun setRotation(pitch: Float, yaw: Float, roll: Float) {
    nativeSetRotation(
        handle,
        MathUtils.Deg2Rad(pitch),
        MathUtils.Deg2Rad(yaw),
        MathUtils.Deg2Rad(roll)
    )
  }

  /**
   * Unlike the batch methods, the single-node calls pass quaternion components in x, y, z, w
   * order.
   */
  public fun setRotationQuat(x: Float, y: Float, z: Float, w: Float) {
    nativeSetRotationQuat(handle, x, y, z, w)
  }

  public fun setRotationQuat(quat: Quaternion) {
    nativeSetRotationQuat(handle, quat.x, quat.y, quat.z, quat.w)
  }

  public open fun setScale(scale: Vector3) {
    nativeSetScale(handle, scale.x, scale.y, scale.z)
  }

  internal fun setFootprintScale(x: Float, y: Float, z: Float) {
    nativeSetFootprintScale(handle, x, y, z)
  }

  public fun updateAnimationTrackToTime(track: Int, timeInSeconds: Float) =
      nativeUpdateAnimationTrackToTime(handle, track, timeInSeconds)

  public fun setLocalNodePose(node: Int, pose: Pose) {
    nativeSetLocalNodeTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w
    )
  }

  /**
   * Packs each entry as seven floats in the order tx, ty, tz, qw, qx, qy, qz, with the node ids in
   * a parallel array that follows the map's iteration order. For example, two entries give a 2-int
   * node array and a 14-float transform array.
   */
  public fun setLocalNodePoses(nodePoses: Map<Int, Pose>) {
    if (nodePoses.isEmpty()) return

    val nodes = IntArray(nodePoses.size)
    val transforms = FloatArray(nodePoses.size * 7)

    var i = 0
    for ((node, pose) in nodePoses) {
      nodes[i] = node
      val offset = i * 7
      transforms[offset + 0] = pose.t.x
      transforms[offset + 1] = pose.t.y
      transforms[offset + 2] = pose.t.z
      transforms[offset + 3] = pose.q.w
      transforms[offset + 4] = pose.q.x
      transforms[offset + 5] = pose.q.y
      transforms[offset + 6] = pose.q.z
      i++
    }

    nativeSetLocalNodeTransformBatch(
        handle,
        nodes,
        transforms,
        TRANSFORM_TRANSLATION or TRANSFORM_ROTATION
    )
  }

  /**
   * Treats the list index as the node index, covering nodes 0 to size - 1.
   */
  public fun setLocalNodePoses(poses: List<Pose>) {
    if (poses.isEmpty()) return
    setLocalNodePosesRange(0, poses.size, poses)
  }

  /**
   * Sends the half-open node range [fromNode, fromNode + count) with the same seven-float layout
   * as the map overload. When count is larger than poses.size, the trailing slots stay zero.
   */
  public fun setLocalNodePosesRange(fromNode: Int, count: Int, poses: List<Pose>) {
    if (poses.isEmpty() || count <= 0) return

    val transforms = FloatArray(count * 7)
    for ((index, pose) in poses.withIndex()) {
      val offset = index * 7
      transforms[offset + 0] = pose.t.x
      transforms[offset + 1] = pose.t.y
      transforms[offset + 2] = pose.t.z
      transforms[offset + 3] = pose.q.w
      transforms[offset + 4] = pose.q.x
      transforms[offset + 5] = pose.q.y
      transforms[offset + 6] = pose.q.z
    }

    nativeSetLocalNodeTransformRange(
        handle,
        fromNode,
        fromNode + count,
        transforms,
        TRANSFORM_TRANSLATION or TRANSFORM_ROTATION
    )
  }

  /**
   * Validates that transforms holds exactly floatsPerNode floats per node id before the native
   * call. With the default flags, 3 nodes need 21 floats.
   */
  public fun setLocalNodeTransformsBatch(
      nodes: IntArray,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION
  ) {
    if (components == 0) {
      throw IllegalArgumentException("At least one component flag must be set")
    }
    val floatsPerNode = countFloatsPerNode(components)
    if (transforms.size != nodes.size * floatsPerNode) {
      throw IllegalArgumentException(
          "transforms array size mismatch: expected ${nodes.size * floatsPerNode} floats " +
              "($floatsPerNode per node for ${nodes.size} nodes), got ${transforms.size}"
      )
    }
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, components)
  }

  /**
   * Range is half-open. For example, nodes 2 to 5 with TRANSFORM_ALL expect (5 - 2) * 10 = 30
   * floats.
   */
  public fun setLocalNodeTransformsRange(
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION
  ) {
    if (components == 0) {
      throw IllegalArgumentException("At least one component flag must be set")
    }
    val floatsPerNode = countFloatsPerNode(components)
    val expectedSize = (toNode - fromNode) * floatsPerNode
    if (transforms.size != expectedSize) {
      throw IllegalArgumentException(
          "transforms array size mismatch: expected $expectedSize floats " +
              "($floatsPerNode per node for range [$fromNode, $toNode)), got ${transforms.size}"
      )
    }
    nativeSetLocalNodeTransformRange(handle, fromNode, toNode, transforms, components)
  }

  /**
   * Translation adds 3 floats, rotation 4 and scale 3, while TRANSFORM_RESET_UNSPECIFIED adds
   * none. So TRANSFORM_TRANSLATION_ROTATION gives 7 and TRANSFORM_ALL gives 10.
   */
  private fun countFloatsPerNode(components: Int): Int {
    var count = 0
    if ((components and TRANSFORM_TRANSLATION) != 0) count += 3
    if ((components and TRANSFORM_ROTATION) != 0) count += 4
    if ((components and TRANSFORM_SCALE) != 0) count += 3
    return count
  }

  /**
   * Passes the pose to native code in the same x, y, z, w quaternion order as setLocalNodePose.
   */
  public fun updateNodeLocalPoseToObjectPose(node: Int, pose: Pose) {
    nativeUpdateNodeLocalTransformToObjectTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w
    )
  }

  /**
   * Gets the materials for this scene object by populating lazily from the native layer, caching
   * the result.
   */
  public fun getMaterials(): List<SceneMaterial>? {
    // Returns null without caching while there is no handle or mesh, so a later call can still
    // populate. setSceneMesh and destroy reset the flag.
    if (!_materialsPopulated && handle != 0L && mesh != null) {
      val nativePtrs = nativePopulateMaterialsLazy(scene.handle, handle)
      _materials = nativePtrs.map { SceneMaterial(it) }
      _materialsPopulated = true
    }
    return _materials
  }

  /**
   * The modifier runs only when a mesh is present, but the native object is marked dirty either
   * way.
   */
  public fun updateSceneMesh(meshModifier: (mesh: SceneMesh) -> Unit) {
    mesh?.let { meshModifier(it) }
    nativeSceneObjectMarkDirty(scene.handle, handle)
  }

  /**
   * The zero check makes repeated calls harmless once the native object is gone.
   */
  public open fun destroyInternal() {
    if (handle != 0L) {
      nativeDestroy(scene.handle, handle)
      handle = 0
    }
  }

  /**
   * Lets the scene handle teardown when it still tracks this object, and otherwise frees the
   * native object directly. The mesh and material cache are cleared afterwards in both cases.
   */
  public fun destroy() {
    if (scene.hasObject(this)) {
      scene.destroyObject(this)
    } else {
      destroyInternal()
    }
    mesh = null
    _materials = null
    _materialsPopulated = false
  }

  /**
   * Returns the id the caller needs for removeInputListener.
   */
  public fun addInputListener(listener: InputListener): Long {
    val id = listenerID
    listenerID++
    inputListeners[id] = listener
    return id
  }

  /**
   * HashMap.remove ignores an unknown id.
   */
  public fun removeInputListener(id: Long) {
    inputListeners.remove(id)
  }

  public fun setIsVisible(isVisible: Boolean) {
    nativeSetVisible(handle, isVisible)
  }

  public fun shouldFrustumCull(cull: Boolean) {
    nativeShouldFrustumCull(handle, cull)
  }

  /**
   * Hands this object to MainThreadCleanup.scheduleCleanup with a callback that calls destroy,
   * rather than calling destroy from the finalizer itself.
   */
  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  @DoNotStripNative
  public companion object {
    /** Component flags for selective transform updates */
    public const val TRANSFORM_TRANSLATION: Int = 1 shl 0
    /**
     * Flags are separate bits, so they combine with or. TRANSFORM_ALL is 7 and
     * TRANSFORM_TRANSLATION_ROTATION is 3.
     */
    public const val TRANSFORM_ROTATION: Int = 1 shl 1
    public const val TRANSFORM_SCALE: Int = 1 shl 2
    public const val TRANSFORM_RESET_UNSPECIFIED: Int = 1 shl 3
    public const val TRANSFORM_ALL: Int = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION or TRANSFORM_SCALE
    public const val TRANSFORM_TRANSLATION_ROTATION: Int = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION

    private external fun nativeSetLocalNodeTransformsBatchMultiObject(
        sceneObjects: LongArray,
        transforms: FloatArray,
        components: Int
    )

    private external fun nativeSetLocalNodeTransformsBatchMultiObjectSparse(
        sceneObjects: LongArray,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int
    )

    /**
     * Dense form with one entry per mesh node of each object, in array order; objects without a
     * mesh add no nodes. For example, objects with 3 and 5 nodes and the default flags expect 8 *
     * 7 = 56 floats.
     */
    public fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION
    ) {
      // An empty object array returns before the flag check, so zero components are not rejected
      // here.
      if (sceneObjects.isEmpty()) return
      if (components == 0) {
        throw IllegalArgumentException("At least one component flag must be set")
      }
      val floatsPerNode = countFloatsPerNode(components)
      var expectedNodeCount = 0
      for (obj in sceneObjects) {
        obj.mesh?.let { expectedNodeCount += it.getNodeCount() }
      }
      if (transforms.size != expectedNodeCount * floatsPerNode) {
        throw IllegalArgumentException(
            "transforms array size mismatch: expected ${expectedNodeCount * floatsPerNode} floats " +
                "($floatsPerNode per node for $expectedNodeCount total nodes across ${sceneObjects.size} objects), got ${transforms.size}"
        )
      }
      // Handles are gathered as they stand, in the same order as the transforms.
      val handles = sceneObjects.map { it.handle }.toLongArray()
      nativeSetLocalNodeTransformsBatchMultiObject(handles, transforms, components)
    }

    /**
     * Sparse form that applies the same node id list to every object. For example, 2 objects, 4
     * node ids and the default flags expect 2 * 4 * 7 = 56 floats.
     */
    public fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION
    ) {
      // Returns early on empty objects or nodes, before components are checked.
      if (sceneObjects.isEmpty() || nodes.isEmpty()) return
      if (components == 0) {
        throw IllegalArgumentException("At least one component flag must be set")
      }
      val floatsPerNode = countFloatsPerNode(components)
      val expectedSize = sceneObjects.size * nodes.size * floatsPerNode
      if (transforms.size != expectedSize) {
        throw IllegalArgumentException(
            "transforms array size mismatch: expected $expectedSize floats " +
                "($floatsPerNode per node × ${nodes.size} nodes × ${sceneObjects.size} objects), got ${transforms.size}"
        )
      }
      val handles = sceneObjects.map { it.handle }.toLongArray()
      nativeSetLocalNodeTransformsBatchMultiObjectSparse(handles, nodes, transforms, components)
    }

    /**
     * Same float counts as the instance helper, for use by the companion's static batch methods.
     */
    private fun countFloatsPerNode(components: Int): Int {
      var count = 0
      if ((components and TRANSFORM_TRANSLATION) != 0) count += 3
      if ((components and TRANSFORM_ROTATION) != 0) count += 4
      if ((components and TRANSFORM_SCALE) != 0) count += 3
      return count
    }
  }
}
