/*
 * Wraps one native material handle and forwards each setting to it through native calls that take
 * that handle first. A material is built from a texture with an alpha mode and shader, from an
 * existing handle, or by the companion factories. Every constructor passes its handle to adopt,
 * which registers native cleanup. Kotlin fields keep the albedo texture, the named attribute
 * textures and the custom attribute list reachable while the material uses them, and destroy runs
 * the cleanup and drops those references.
 */
package com.meta.spatial.runtime

import android.graphics.Color

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector4

@DoNotStripNative @HoldsNativeHandle
class SceneMaterial {
  @DoNotStripNative
  companion object {
    /**
     * Lives in the companion, so the cleanup callback in adopt can call it without referring to a
     * material instance.
     */
    @JvmStatic @DoNotStripNative external fun nativeDestroyStatic(handle: Long)
    private external fun nativeCreatePassthroughMaterial() : Long
    private external fun nativeCreateDepthOnlyMaterial(isPrepass: Boolean) : Long
    private external fun nativeCreateCustomMaterial(shader: String, names: Array<String>, attrs: IntArray, vertexLayout: Int) : Long

    val UNLIT_SHADER = "data/shaders/unlit/unlit"
    val TEXTURED_UNLIT_SHADER = "data/shaders/unlit/textured"
    val PHYSICALLY_BASED_SHADER = "data/shaders/pbr/pbLit"
    val HOLE_PUNCH_SHADER = "data/shaders/punch/punch"
    val HOLE_PUNCH_PANEL_SHADER = "data/shaders/punch/panel"
    val HOLE_PUNCH_PANEL_ALPHA_SHADER = "data/shaders/punch/panel_alpha"
    val HOLE_PUNCH_PANEL_FEATHER_SHADER = "data/shaders/punch/panel_feather"
    val HOLE_PUNCH_PANEL_EDGE_SHADER = "data/shaders/punch/panel_edge"
    /**
     * Create a passthrough material.
     */
    fun passthrough() = SceneMaterial(SceneMaterial.nativeCreatePassthroughMaterial())
    /**
     * Create a material only used for depth writing.
     */
    fun depthOnly(isPrePass: Boolean) = SceneMaterial(SceneMaterial.nativeCreateDepthOnlyMaterial(isPrePass))
    /**
     * Builds two parallel arrays from params, names and type ids, in the same order, so position i
     * in each describes params[i]. The params array is also kept so that the index-based texture
     * setter can find the name at an index.
     */
    fun custom(shader: String, params: Array<SceneMaterialAttribute>, vertexLayout: VertexLayout = VertexLayout.COMPACT): SceneMaterial {
      return SceneMaterial(SceneMaterial.nativeCreateCustomMaterial(shader, params.map{it.name}.toTypedArray(), params.map{it.type.id}.toIntArray(), vertexLayout.layout), params)
    }
  }

  fun getHandle(): Long = state.handle
  private external fun nativeCreateMaterial(texture:Long, mode: Int, shader: String): Long
  private external fun nativeSetRepeat(handle: Long, scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float)
  private external fun nativeSetRoughnessMetallicnessUnlit(handle: Long, roughness: Float, metallicness: Float, unlit: Float)
  private external fun nativeSetStereoParams(handle: Long, view2OffsetX: Float, view2OffsetY: Float, viewScaleX: Float, viewScaleY: Float)
  private external fun nativeSetTexture(handle: Long, binding: String, textureHandle: Long)
  private external fun nativeSetAlbedoTexture(handle: Long, textureHandle: Long)
  private external fun nativeSetAlbedoColor(handle: Long, argb: Int)
  private external fun nativeSetSidedness(handle: Long, sidedness: Int)
  private external fun nativeSetDepthTest(handle: Long, depthTest: Int)
  private external fun nativeSetDepthWrite(handle: Long, depthWrite: Int)
  private external fun nativeSetBlendMode(handle: Long, blendMode: Int)
  private external fun nativeSetSortOrder(handle: Long, sortOrder: Int)
  private external fun nativeSetRenderOrder(handle: Long, renderOrder: Int)
  private external fun nativeSetColorWrite(handle: Long, mask: Int)
  private external fun nativeGetAttributeIndex(handle: Long, name: String): Int
  private external fun nativeSetAttributeTexture(handle: Long, name: String, texture: Long)
  private external fun nativeSetAttributeVector4(handle: Long, name: String, x: Float, y: Float, z: Float, w: Float)
  private external fun nativeSetAttributeIndexTexture(handle: Long, index: Int, texture: Long)
  private external fun nativeSetAttributeIndexVector4(handle: Long, index: Int, x: Float, y: Float, z: Float, w: Float)
  /**
   * Set only by adopt, which every constructor calls before returning, so getHandle always finds
   * it initialized.
   */
  private lateinit var state: NativeHandleCleaner.NativeState
  private var cleanupToken: NativeHandleCleaner.Token? = null

  /**
   * Wraps the handle in a NativeState and registers this material with NativeHandleCleaner under
   * the tag SceneMaterial. The callback receives the handle untyped and casts it to Long before
   * destroying it natively, and the returned token is kept so destroy can trigger cleanup early.
   */
  private fun adopt(nativeHandle: Long) {
    state = NativeHandleCleaner.NativeState(nativeHandle)
    cleanupToken = NativeHandleCleaner.register(this, state, "SceneMaterial") { handle ->
      nativeDestroyStatic(handle as Long)
    }
  }

  constructor(texture: SceneTexture, alphaMode: AlphaMode = AlphaMode.OPAQUE, shader: String = "") {
    this.texture = texture
    adopt(nativeCreateMaterial(texture.handle, alphaMode.mode, shader))
  }

  constructor(handle: Long) {
    adopt(handle)
  }

  constructor(handle: Long, params: Array<SceneMaterialAttribute>) {
    // Clones the array so that later changes to the caller's array do not alter the names the
    // index setter looks up.
    this.params = params.clone()
    adopt(handle)
  }

  /**
   * Calls cleanNow on the token kept by adopt, then clears the texture references so this material
   * no longer holds them.
   */
  fun destroy() {
    cleanupToken?.cleanNow()
    texture = null
    textures.clear()
  }

  var texture: SceneTexture? = null
    private set
  // this allows us to ensure textures aren't GCed when a material attribute holds a reference to a native texture
  val textures = hashMapOf<String, SceneTexture>()
  var params: Array<SceneMaterialAttribute>? = null
    private set

  fun setRepeat(scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
    nativeSetRepeat(getHandle(), scaleX, scaleY, offsetX, offsetY)
  }

  fun setCropUV(left: Float, top: Float, width: Float, height: Float) {
    // Maps a crop rectangle onto the repeat call, with width and height as the scale and left and
    // top as the offset. For example, cropping to the right half with left 0.5, top 0, width 0.5
    // and height 1 sends scale (0.5, 1) and offset (0.5, 0).
    nativeSetRepeat(getHandle(), width, height, left, top)
  }

  fun setAlbedoTexture(texture: SceneTexture?) {
    this.texture = texture
    // A null texture clears the field and sends handle 0.
    nativeSetAlbedoTexture(getHandle(), texture?.handle ?: 0)
  }

  fun setAlbedoColor(color: Color) {
    nativeSetAlbedoColor(getHandle(), color.toArgb())
  }

  fun setTexture(binding: String, texture: SceneTexture) {
    nativeSetTexture(getHandle(), binding, texture.handle)
    // Keeps the texture under its binding so it stays reachable; a later call with the same
    // binding replaces the entry.
    textures[binding] = texture
  }

  /**
   * The four lighting setters share one native call, so each call sends roughness, metallicness
   * and unlit together. setMetalRoughness fixes metallicness at 1 and setRoughness fixes it at 0,
   * while setUnlit sends 0 for both roughness and metallicness.
   */
  fun setRoughnessMetallicness(roughness: Float, metallicness: Float) {
    nativeSetRoughnessMetallicnessUnlit(getHandle(), roughness, metallicness, 0.0f)
  }

  fun setMetalRoughness(roughness: Float) {
    nativeSetRoughnessMetallicnessUnlit(getHandle(), roughness, 1.0f, 0.0f)
  }

  fun setRoughness(roughness: Float) {
    nativeSetRoughnessMetallicnessUnlit(getHandle(), roughness, 0.0f, 0.0f)
  }

  fun setUnlit(isUnlit: Boolean) {
    nativeSetRoughnessMetallicnessUnlit(getHandle(), 0.0f, 0.0f, if(isUnlit) 1.0f else 0.0f)
  }

  fun setStereoMode(mode: StereoMode) {
    nativeSetStereoParams(getHandle(), mode.view2OffsetX, mode.view2OffsetY, mode.viewScaleX, mode.viewScaleY)
  }

  fun setSidedness(sidedness: MaterialSidedness) {
    nativeSetSidedness(getHandle(), sidedness.encoding)
  }

  fun setDepthTest(depthTest: DepthTest) {
    nativeSetDepthTest(getHandle(), depthTest.encoding)
  }

  fun setDepthWrite(depthWrite: DepthWrite) {
    nativeSetDepthWrite(getHandle(), depthWrite.encoding)
  }

  fun setBlendMode(blendMode: BlendMode) {
    nativeSetBlendMode(getHandle(), blendMode.mode)
  }

  fun setSortOrder(sortOrder: SortOrder) {
    nativeSetSortOrder(getHandle(), sortOrder.order)
  }

  @SpatialSDKExperimentalAPI
  fun setRenderOrder(renderOrder: Int) {
    nativeSetRenderOrder(getHandle(), renderOrder)
  }

  fun setColorWrite(mask : Int) {
    nativeSetColorWrite(getHandle(), mask)
  }

  /**
   * Returns the index the native material reports for the name, for use with the index-based
   * setAttribute overloads.
   */
  fun getAttributeIndex(name : String) : Int {
    return nativeGetAttributeIndex(getHandle(), name)
  }

  /*
   * setAttribute(String name, Vector4 v) to set uniform attributes in a custom shader.
   * Name should match a uniform defined in the material's shader (after the material name pass as shader attribute)
   */
  fun setAttribute(name: String, v: Vector4) {
    nativeSetAttributeVector4(getHandle(), name, v.x, v.y, v.z, v.w)
  }

  /*
   * setAttribute(String name, SceneTexture t) to set texture sampler attributes in a custom shader.
   * Name should match a sampler defined in the material's shader (after the material name pass as shader attribute)
   */
  fun setAttribute(name: String, v: SceneTexture?) {
    // A non-null texture is bound and kept in textures under its name, while null sends handle 0
    // and drops the entry.
    if(v != null) {
      nativeSetAttributeTexture(getHandle(), name, v.handle)
      textures[name] = v
    } else {
      nativeSetAttributeTexture(getHandle(), name, 0)
      textures.remove(name)
    }
  }

  /*
   * setAttribute(int index, Vector4 v) to set uniform attributes in a custom shader with faster lookup by use of an index
   */
  fun setAttribute(index : Int, v: Vector4) {
    nativeSetAttributeIndexVector4(getHandle(), index, v.x, v.y, v.z, v.w)
  }

  /*
   * setAttribute(int index, SceneTexture t) to set texture sampler attributes in a custom shader with faster lookup by use of an index
   */
  fun setAttribute(index : Int, v: SceneTexture?) {
    // Requires a material built with params, as custom does. Otherwise params is null and the !!
    // throws a NullPointerException, and an index outside params throws an
    // ArrayIndexOutOfBoundsException. The name is used only as the key into textures.
    val name = params!![index].name
    if(v != null) {
      nativeSetAttributeIndexTexture(getHandle(), index, v.handle)
      textures[name] = v
    } else {
      nativeSetAttributeIndexTexture(getHandle(), index, 0)
      textures.remove(name)
    }
  }
}
