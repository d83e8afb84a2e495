package com.meta.spatial.runtime

import android.net.Uri

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector3

/**
 * Kotlin side of a native mesh. It owns the native object from adopt onward and frees it through
 * NativeHandleCleaner. Its materials are either supplied at construction or fetched once from
 * native code.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneMesh {
  /**
   * Reading this before adopt has run throws, because state is lateinit. The constructors only
   * read it after adopt.
   */
  val handle: Long
    get() = state.handle

  private val materialsLock = Any()
  /**
   * Guarded by materialsLock together with _materialsResolved. The flag separates "not fetched
   * yet" from "fetched", so the null array left by destroy is not mistaken for a pending lookup.
   */
  private var _materials: Array<SceneMaterial>? = null
  private var _materialsResolved = false

  private lateinit var state: NativeHandleCleaner.NativeState
  private lateinit var cleanupToken: NativeHandleCleaner.Token
  /**
   * Initialize SceneMesh with a native handle (ownership transfer)
   *
   * @param handle Native pointer (JNI jlong) to take ownership of
   *
   * Warning: The native side transfers ownership to Kotlin. The caller must not retain access to
   * this handle after calling this constructor, as the registered cleaner will delete the native
   * object.
   */
  constructor(handle: Long) {
    adopt(handle)
  }

  /**
   * Every constructor reaches this. It assigns the two lateinit fields and registers the cleaner
   * against state rather than this mesh. The cleaner hands the native handle to
   * nativeDestroyStatic.
   */
  private fun adopt(nativeHandle: Long) {
    state = NativeHandleCleaner.NativeState(nativeHandle)
    cleanupToken =
        NativeHandleCleaner.register(this, state, "SceneMesh") { nativeDestroyStatic(it) }
  }

  /**
   * Marks materials resolved so the getter never asks native code for them. The array is kept by
   * reference, not copied. The box, sphere and handle constructors call this before adopt, which
   * works because it touches no native state.
   */
  private fun setEagerMaterials(mats: Array<SceneMaterial>) {
    _materials = mats
    _materialsResolved = true
  }

  /** Allows for the destruction of expensive resources when they are no longer needed. */
  fun destroy() {
    // Holding materialsLock keeps destroy from running while the materials getter is partway
    // through nativePopulateMaterials on the same handle. Marking the materials resolved with a
    // null array stops the getter from ever populating again, so materials stays null after this
    // call.
    synchronized(materialsLock) {
      // cleanupToken is lateinit; this check skips the cleaner when adopt never ran on this
      // instance.
      if (::cleanupToken.isInitialized) {
        cleanupToken.cleanNow()
      }
      _materials = null
      _materialsResolved = true
    }
  }

  val materials: Array<SceneMaterial>?
    get() =
        synchronized(materialsLock) {
          val h = handle
          // A zero handle skips the native lookup and leaves the flag unset, so a later read
          // retries. Until then the getter returns _materials, which is null unless it was set
          // eagerly.
          if (!_materialsResolved && h != 0L) {
            val raw = nativePopulateMaterials(h)
            // One SceneMaterial wrapper is made per native pointer, in native order. Every later
            // read returns this same array.
            _materials = Array(raw.size) { SceneMaterial(raw[it]) }
            _materialsResolved = true
          }
          _materials
        }

  // Count materials in a SceneMesh
  private external fun nativeGetMaterialCount(mesh: Long): Int

  private external fun nativePopulateMaterials(mesh: Long): LongArray

  private external fun nativeGetMaterialIndexForNodeMeshElement(
      mesh: Long,
      nodeId: Int,
      meshElementId: Int,
  ): Int

  private external fun nativeGetAnimationTracks(mesh: Long): Array<AnimationTrack>

  private external fun nativeGetMaterialIndex(mesh: Long, material: String): Int

  private external fun nativeGetMaterialName(mesh: Long, materialIndex: Int): String

  /**
   * Returns the SceneMaterial for the given material ID.
   *
   * @param index Numeric material identifier.
   * @return SceneMaterial or null if out of range.
   */
  fun getMaterial(index: Int): SceneMaterial? {
    // materials is null after destroy, or when the handle is zero and nothing was set eagerly.
    val ms =
        materials
            ?: // Return null if materials are null or index is out of bounds
            return null
    // getOrNull gives null for a negative index and for any index >= size.
    return ms.getOrNull(index)
  }

  /**
   * Return the material index applicable to this GLTF Node and Mesh index tuple
   *
   * @param nodeId the nodeId from the GLTF
   * @param meshElementId the mesh element is the offset of the mesh in the node index
   * @return the material index on the mesh that should be used for rendering
   */
  fun getMaterialIndexForNodeMeshElement(nodeId: Int, meshElementId: Int): Int =
      nativeGetMaterialIndexForNodeMeshElement(handle, nodeId, meshElementId)

  // Get animation tracks
  fun getAnimationTracks(): Array<AnimationTrack> = nativeGetAnimationTracks(handle)

  // Get material index by name (-1 if not found)
  fun getMaterialIndex(material: String): Int = nativeGetMaterialIndex(handle, material)

  // Get material name by index
  fun getMaterialName(materialIndex: Int): String = nativeGetMaterialName(handle, materialIndex)

  /**
   * Returns the SceneMaterial by name.
   *
   * @param material Material name as present in the asset.
   * @return SceneMaterial or null if not found.
   */
  fun getMaterial(material: String): SceneMaterial? {
    val index = getMaterialIndex(material)
    // getMaterialIndex gives -1 for an unknown name, which the index >= 0 test turns into null.
    // materials is read once, taking the lock once, and that array is used for every check here.
    val ms = materials
    return if (index >= 0 && ms != null && index < ms.size) {
      ms[index]
    } else {
      null
    }
  }

  // Get node count
  fun getNodeCount(): Int = nativeGetNodeCount(handle)

  // Get node name by index
  fun getNodeName(index: Int): String = nativeGetNodeName(handle, index)

  // Get node index by name (-1 if not found)
  fun getNodeIndex(name: String): Int = nodeNameToId[name] ?: -1

  // Node name to index map
  val nodeNameToId: Map<String, Int> by lazy {
    // Built once, on first access. For duplicate node names the highest index wins, since put
    // overwrites, so getNodeIndex never returns the lower duplicates.
    buildMap { for (i in 0 until getNodeCount()) put(getNodeName(i), i) }
  }

  /**
   * Built once, on first access; associate keeps the last track id for a repeated name.
   */
  val animationNameToTrack: Map<String, Int> by lazy {
    getAnimationTracks().associate { it.name to it.id }
  }

  // Returns the local matrix for node at index
  fun getNodeLocalMatrix(index: Int): Matrix44 = nativeGetNodeLocalMatrix(handle, index)

  // Returns the global matrix for node at index
  fun calculateNodeGlobalMatrix(index: Int): Matrix44 =
      nativeCalculateNodeGlobalMatrix(handle, index)

  private external fun nativeCreateBoxWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: Long
  ): Long

  /**
   * Creates a box-shaped mesh with the specified material.
   *
   * @param minx Minimum x coordinate
   * @param miny Minimum y coordinate
   * @param minz Minimum z coordinate
   * @param maxx Maximum x coordinate
   * @param maxy Maximum y coordinate
   * @param maxz Maximum z coordinate
   * @param material SceneMaterial used for the box surface
   */
  protected constructor(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: SceneMaterial,
  ) {
    setEagerMaterials(arrayOf(material))
    // The material whose handle goes to native code is the same one stored in materials.
    adopt(nativeCreateBoxWithMaterial(minx, miny, minz, maxx, maxy, maxz, material.getHandle()))
  }

  /**
   * Creates a box-shaped mesh with the specified material.
   *
   * @param min Minimum corner point
   * @param max Maximum corner point
   * @param material SceneMaterial used for the box surface
   */
  protected constructor(min: Vector3, max: Vector3, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateBoxWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.getHandle()))
  }

  private external fun nativeCreateSphereWithMaterial(radius: Float, material: Long): Long

  /**
   * Creates a sphere-shaped mesh with an assigned material
   *
   * @param radius The radius of the sphere
   * @param material The material to be assigned
   */
  protected constructor(radius: Float, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateSphereWithMaterial(radius, material.getHandle()))
  }

  private external fun nativeGetNodeCount(mesh: Long): Int

  private external fun nativeGetNodeName(mesh: Long, index: Int): String

  private external fun nativeGetNodeLocalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeCalculateNodeGlobalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeComputeCombinedBounds(mesh: Long): Bound3D

  /**
   * Computes the combined bounding box for all nodes in this mesh. Computed on every call, so
   * geometry changes made through updateWithTriangleMesh, updateCylinderSurface or
   * updateGeometryDirect are reflected in the returned bounds.
   *
   * @return Bound3D with minimum and maximum corners of the combined bounding box
   */
  fun computeCombinedBounds(): Bound3D = nativeComputeCombinedBounds(handle)

  private external fun nativeUpdateWithTriangleMesh(
      mesh: Long,
      triMesh: Long,
      updateBVH: Boolean,
  )

  fun updateWithTriangleMesh(
      triMesh: TriangleMesh,
      updateBVH: Boolean = false,
  ): Unit = nativeUpdateWithTriangleMesh(handle, triMesh.handle, updateBVH)

  private external fun nativeUpdateCylinderSurface(
      mesh: Long,
      radius: Float,
      height: Float,
      fractionOfCircle: Float,
  )

  fun updateCylinderSurface(radius: Float, height: Float, fractionOfCircle: Float): Unit =
      nativeUpdateCylinderSurface(handle, radius, height, fractionOfCircle)

  private external fun nativeUpdateGeometryDirect(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean
  )

  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean = false,
  ): Unit =
      nativeUpdateGeometryDirect(
          handle,
          positionsPtr,
          normalsPtr,
          uvsPtr,
          colorsPtr,
          indicesPtr,
          vertexCount,
          indexCount,
          updateBVH)

  private external fun nativeUpdateGeometryDirectWithMaterialRanges(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean,
  )

  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean = false
  ) {
    nativeUpdateGeometryDirectWithMaterialRanges(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges,
        updateBVH)
  }

  private external fun nativeSetGeometryWriter(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
  )

  /**
   * Unlike updateGeometryDirect, this takes no updateBVH flag.
   */
  fun setGeometryWriter(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray
  ) {
    nativeSetGeometryWriter(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges)
  }

  private external fun nativeGetAssociatedFiles(handle: Long): Array<String?>?

  /** Set of associated files that are loaded by this SceneMesh; empty if none could be read. */
  var associatedFiles: Array<Uri>? = null
    private set

  /**
   * Load a SceneMesh from a local file with a list of materials.
   *
   * @param filename Filename of the asset in the models directory
   * @param materials Materials to register into the native material manager and pass to the loader
   * @param defaultSceneOverride Optional integer override for the default scene; -1 by default
   */
  protected constructor(
      filename: String,
      materials: List<SceneMaterial>,
      defaultSceneOverride: Int = -1
  ) {
    // The check avoids building the message and map when debug logging is off.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (message, context) = "Attempting to load" to mapOf("filename" to filename)
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, context)
    }

    // Convert materials to native handles
    val rawMaterials = materials.map { it.getHandle() }.toLongArray()

    // Single JNI call - loads mesh with materials array
    adopt(nativeCreateGlbWithMaterials(filename, rawMaterials, defaultSceneOverride))
    // Called after adopt. The list is copied into a new array in the same order as rawMaterials,
    // so index i in materials matches the i-th handle given to the loader. The getter then returns
    // these instead of querying native code.
    setEagerMaterials(Array(materials.size) { materials[it] })

    // A null array, null entries and any exception all give an empty array, so a failed lookup
    // never stops the load. Only the two file-loading constructors set this; it stays null for
    // every other mesh.
    associatedFiles =
        try {
          nativeGetAssociatedFiles(handle)?.mapNotNull { it?.let(Uri::parse) }?.toTypedArray()
              ?: arrayOf<Uri>()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            val (message, context) =
                "Failed to get associated files" to
                    mapOf("filename" to filename, "error" to e.message)
            SpatialLogger.log(
                SpatialLogger.Level.WARN, logger.category, logger.scopeName, message, context)
          }
          arrayOf<Uri>()
        }

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (message, context) =
          "Asset Dependencies" to mapOf("files" to associatedFiles?.joinToString(", "))
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, context)
    }
  }

  companion object {
    @JvmStatic
    @DoNotStripNative
    external fun nativeDestroyStatic(handle: Long)

    /**
     * Shared by all instances; its category gates every isLoggable check in this class.
     */
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.MESH, "SceneMesh")

    /**
     * Creates a box-shaped mesh with the specified material.
     *
     * @param minx Minimum x coordinate
     * @param miny Minimum y coordinate
     * @param minz Minimum z coordinate
     * @param maxx Maximum x coordinate
     * @param maxy Maximum y coordinate
     * @param maxz Maximum z coordinate
     * @param material SceneMaterial used for the box surface
     * @return New SceneMesh instance for a box
     */
    fun box(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: SceneMaterial
    ): SceneMesh = SceneMesh(minx, miny, minz, maxx, maxy, maxz, material)

    /**
     * Creates a box-shaped mesh with the specified material.
     *
     * @param min Minimum corner point
     * @param max Maximum corner point
     * @param material SceneMaterial used for the box surface
     * @return New SceneMesh instance for a box
     */
    fun box(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh =
        SceneMesh(min, max, material)

    /**
     * Creates a sphere-shaped mesh with an assigned material
     *
     * @param radius The radius of the sphere
     * @param material The material to be assigned
     */
    fun sphere(radius: Float, material: SceneMaterial): SceneMesh = SceneMesh(radius, material)

    /**
     * Load a SceneMesh from a local file in the models directory.
     *
     * @param filename Filename/path of the asset in the models directory
     * @param defaultShaderOverride Optional shader to use when none is embedded in the asset
     * @param defaultSceneOverride Optional integer override for the default scene; -1 by default
     * @return The file loaded as a SceneMesh
     */
    fun loadLocalFile(
        filename: String,
        defaultShaderOverride: String = "",
        defaultSceneOverride: Int = -1
    ): SceneMesh = SceneMesh(filename, defaultShaderOverride, defaultSceneOverride)

    /**
     * Load a SceneMesh from a local file with a list of materials.
     *
     * @param filename Filename of the asset in the models directory
     * @param materials Pre-loaded materials to register into the native material manager and pass
     * to the loader
     * @param defaultSceneOverride Optional integer override for the default scene; -1 by default
     */
    fun loadLocalFile(
        filename: String,
        materials: List<SceneMaterial>,
        defaultSceneOverride: Int = -1
    ): SceneMesh {
      // Kotlin assert only checks when JVM assertions are enabled. Otherwise an empty list reaches
      // the native loader unchecked.
      assert(materials.isNotEmpty()) { "Must provide at least one material" }
      assert(materials.all { it != null }) { "Material list cannot contain null entries" }
      return SceneMesh(filename, materials, defaultSceneOverride)
    }

    /**
     * The factories below create the native object first, then wrap the returned handle and its
     * material through a protected constructor, which takes ownership of that handle.
     */
    private external fun nativeCreateDomeWithMaterial(radius: Float, material: Long): Long

    /**
     * Creates a dome-shaped mesh
     *
     * @param radius The radius of the dome
     * @param material The material to be assigned
     * @return New SceneMesh instance for a dome
     */
    fun dome(radius: Float, material: SceneMaterial): SceneMesh =
        SceneMesh(nativeCreateDomeWithMaterial(radius, material.getHandle()), material)

    private external fun nativeCreateAxisWithMaterial(
        size: Float,
        thickness: Float,
        material: Long
    ): Long

    /**
     * Creates a mesh that looks like XYZ axes
     *
     * @param size The size of the axis
     * @param thickness The thickness of the axis
     * @param material The material to be assigned
     * @return New SceneMesh instance for an axis
     */
    fun axis(size: Float, thickness: Float, material: SceneMaterial): SceneMesh =
        SceneMesh(nativeCreateAxisWithMaterial(size, thickness, material.getHandle()), material)

    private external fun nativeCreateSkyBoxWithMaterial(radius: Float, material: Long): Long

    /**
     * Creates a skybox-shaped mesh
     *
     * @param radius The radius of the skybox
     * @param material The material to be assigned
     * @return New SceneMesh instance for a skybox
     */
    fun skybox(radius: Float, material: SceneMaterial): SceneMesh =
        SceneMesh(nativeCreateSkyBoxWithMaterial(radius, material.getHandle()), material)

    private external fun nativeCreateQuadWithMaterial(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: Long,
    ): Long

    /**
     * Creates a quad-shaped mesh (2D rectangle in 3D space)
     *
     * @param min Minimum corner point
     * @param max Maximum corner point
     * @param material The material to be assigned
     * @return New SceneMesh instance for a quad
     */
    fun quad(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh =
        SceneMesh(
            nativeCreateQuadWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.getHandle()),
            material)

    private external fun nativeCreateRoundedBoxWithMaterial(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        radx: Float,
        rady: Float,
        radz: Float,
        material: Long,
    ): Long

    // Creates a box with edges rounded by the given radius in x/y/z
    fun roundedBox(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        material: SceneMaterial
    ): SceneMesh =
        SceneMesh(
            nativeCreateRoundedBoxWithMaterial(
                min.x,
                min.y,
                min.z,
                max.x,
                max.y,
                max.z,
                edgeRadius.x,
                edgeRadius.y,
                edgeRadius.z,
                material.getHandle()),
            material)

    private external fun nativeCreateCylinderSurfaceWithMaterial(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: Long,
        materialBack: Long,
    ): Long

    fun cylinderSurface(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: SceneMaterial,
        materialBack: SceneMaterial? = null
    ): SceneMesh {
      // A missing back material is passed to native code as handle 0L.
      val cylinder =
          nativeCreateCylinderSurfaceWithMaterial(
              radius, height, fractionOfCircle, material.getHandle(), materialBack?.getHandle() ?: 0L)
      // The front material is always at index 0; the back material, when given, is at index 1.
      return SceneMesh(
          cylinder, materialBack?.let { arrayOf(material, it) } ?: arrayOf(material))
    }

    private external fun nativeCreateEquirectSurfaceWithMaterial(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        materialFront: Long,
    ): Long

    fun equirectSurface(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        material: SceneMaterial
    ): SceneMesh =
        SceneMesh(
            nativeCreateEquirectSurfaceWithMaterial(
                radius,
                centralHorizontalAngle,
                upperVerticalAngle,
                lowerVerticalAngle,
                material.getHandle()),
            material)

    private external fun nativeCreatePanelWithMaterials(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        radx: Float,
        rady: Float,
        radz: Float,
        materialPanel: Long,
        materialGlass: Long,
    ): Long

    /**
     * Creates a panel mesh with a panel material and a glass material.
     *
     * @param min Position of panel lower left (bottom, left, back) corner.
     * @param max Position of panel top right (top, right, front) corner.
     * @param edgeRadius Radius of rounding in x/y/z.
     * @param materialPanel The panel material to be assigned
     * @param materialGlass The glass material to be assigned
     */
    fun panel(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        materialPanel: SceneMaterial,
        materialGlass: SceneMaterial
    ): SceneMesh =
        SceneMesh(
            nativeCreatePanelWithMaterials(
                min.x,
                min.y,
                min.z,
                max.x,
                max.y,
                max.z,
                edgeRadius.x,
                edgeRadius.y,
                edgeRadius.z,
                materialPanel.getHandle(),
                materialGlass.getHandle()),
            materialPanel,
            materialGlass)

    private external fun nativeCreateMeshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: LongArray,
        createBVH: Boolean,
    ): Long

    /**
     * Creates a mesh from the given data arrays
     *
     * @param positions Float array of vertex positions (x,y,z)
     * @param normals Float array of vertex normals (x,y,z)
     * @param uvs Float array of texture coordinates (u,v)
     * @param colors Integer array of vertex colors (AARRGGBB)
     * @param indices Integer array of triangle indices
     * @param materialRanges Integer array of material start/end indices
     * @param materials Array of SceneMaterials to use
     * @param createBVH Boolean to create a BVH for this mesh
     * @return New SceneMesh instance
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean
    ): SceneMesh =
        SceneMesh(
            nativeCreateMeshWithMaterials(
                positions,
                normals,
                uvs,
                floatArrayOf(),
                colors,
                indices,
                materialRanges,
                materials.map { it.getHandle() }.toLongArray(),
                createBVH),
            materials.copyOf())

    /**
     * Same as the overload above but passes a second UV set; that overload sends an empty uv1s
     * array. Both copy the materials array, so later edits to the caller's array do not change
     * this mesh's materials.
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean
    ): SceneMesh =
        SceneMesh(
            nativeCreateMeshWithMaterials(
                positions,
                normals,
                uvs,
                uv1s,
                colors,
                indices,
                materialRanges,
                materials.map { it.getHandle() }.toLongArray(),
                createBVH),
            materials.copyOf())

    /**
     * Creates a single-sided quad mesh in the XY plane with the given half dimensions.
     *
     * The quad consists of 4 vertices and 2 triangles, with normals facing +Z, and UV coordinates
     * where U increases to the right and V increases downward.
     *
     * @param halfWidth Half of the quad's width (extends from -halfWidth to +halfWidth)
     * @param halfHeight Half of the quad's height (extends from -halfHeight to +halfHeight)
     * @param material The material to assign to the quad
     * @return New SceneMesh instance for a single-sided quad
     */
    fun singleSidedQuad(halfWidth: Float, halfHeight: Float, material: SceneMaterial): SceneMesh {
      // Four vertices with three floats each: 12 values, in the order indexed below as 0 to 3.
      val positions =
          floatArrayOf(
              -halfWidth,
              -halfHeight,
              0f, // Bottom left
              halfWidth,
              -halfHeight,
              0f, // Bottom right
              halfWidth,
              halfHeight,
              0f, // Top right
              -halfWidth,
              halfHeight,
              0f // Top left
              )

      val normals =
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f) // All face +Z

      // Vertex 0 (bottom left, y = -halfHeight) gets (0, 1) and vertex 2 (top right) gets (1, 0).
      // V therefore runs opposite to Y.
      val uvs = floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f) // U increases right // V increases down

      val colors = intArrayOf(-1, -1, -1, -1) // All white (-1 = opaque white)

      // Both triangles wind counter-clockwise when seen from +Z, the side the normals face. For
      // example, 0, 1, 2 runs bottom left, bottom right, top right.
      val indices =
          intArrayOf(
              0,
              1,
              2, // First triangle
              0,
              2,
              3 // Second triangle
          )

      val materialRanges = intArrayOf(0, 6) // Single material range covering all 6 indices

      return meshWithMaterials(
          positions, normals, uvs, colors, indices, materialRanges, arrayOf(material), false)
    }

    private external fun nativeCreateWithTriangleMesh(handle: Long, createBVH: Boolean): Long

    /**
     * The TriangleMesh's materials are copied at creation, so later changes to that array do not
     * reach this mesh.
     */
    fun fromTriangleMesh(mesh: TriangleMesh, createBVH: Boolean): SceneMesh =
        SceneMesh(nativeCreateWithTriangleMesh(mesh.handle, createBVH), mesh.materials.copyOf())
  }

  /**
   * Wraps an existing native mesh handle together with a single material.
   *
   * @param handle An existing native mesh handle (jlong).
   * @param material Material to associate with the mesh.
   */
  protected constructor(handle: Long, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(handle)
  }

  /**
   * Wraps an existing native mesh handle together with its materials.
   *
   * @param handle An existing native mesh handle (jlong).
   * @param materials Array of materials to associate with the mesh.
   */
  protected constructor(handle: Long, materials: Array<SceneMaterial>) {
    // Stores the given array itself. The companion factories pass copies.
    setEagerMaterials(materials)
    adopt(handle)
  }

  /**
   * Used by panel, with the panel material at index 0 and the glass material at index 1.
   */
  protected constructor(handle: Long, material0: SceneMaterial, material1: SceneMaterial) {
    setEagerMaterials(arrayOf(material0, material1))
    adopt(handle)
  }

  private external fun nativeCreateGlb(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
  ): Long

  private external fun nativeCreateGlbWithMaterials(
      filename: String,
      materials: LongArray,
      defaultSceneOverride: Int
  ): Long

  /**
   * Loads a GLB asset from the models directory.
   *
   * @param filename Filename of the GLB asset in the models directory.
   * @param defaultShaderOverride Shader to use when none is embedded in the asset.
   * @param defaultSceneOverride Optional integer override for the default scene; -1 by default.
   */
  constructor(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int = -1
  ) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (message, context) = "Attempting to load" to mapOf("filename" to filename)
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, context)
    }

    val nh = nativeCreateGlb(filename, defaultShaderOverride, defaultSceneOverride)
    adopt(nh)
    associatedFiles =
        try {
          nativeGetAssociatedFiles(nh)?.mapNotNull { it?.let(Uri::parse) }?.toTypedArray()
              ?: arrayOf<Uri>()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            val (message, context) =
                "Failed to get associated files" to
                    mapOf("filename" to filename, "error" to e.message)
            SpatialLogger.log(
                SpatialLogger.Level.WARN, logger.category, logger.scopeName, message, context)
          }
          arrayOf<Uri>()
        }

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (message, context) =
          "Asset Dependencies" to mapOf("files" to associatedFiles?.joinToString(", "))
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, context)
    }
  }
}
