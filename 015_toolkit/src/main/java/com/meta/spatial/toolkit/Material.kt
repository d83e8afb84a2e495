package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Color
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Color4Attribute
import com.meta.spatial.core.Color4AttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture
import kotlin.ranges.coerceIn

/**
 * Represents a Material component for an entity in the scene.
 *
 * The Material class defines how an entity should be textured and shaded when rendered.
 * It provides parameters for texture tiling/offsetting, base color, metallic/roughness properties,
 * alpha mode, a custom shader, and a base texture taken from an Android resource.
 *
 * Example usage:
 * ```kotlin
 * // Set a basic colored material
 * val material = Material().apply {
 *   baseColor = Color4(1f, 0f, 0f, 1f)  // Red
 *   metallic = 0.8f
 *   roughness = 0.2f
 * }
 *
 * // Create a material with a texture
 * val textureMaterial = Material().apply {
 *   baseTextureAndroidResourceId = R.drawable.my_texture
 *   baseTextureScale = 2.0f
 *   repeatU = 2f  // Tile horizontally 2 times
 *   repeatV = 2f  // Tile vertically 2 times
 * }
 * ```
 *
 * Key material properties:
 * - Texture control: tiling via repeatU/repeatV, offset via offsetU/offsetV
 * - Base color: the color used when no texture is set
 * - Metallic/roughness: clamped to [0, 1] when read
 * - Alpha mode: ordinal of [AlphaMode]
 * - Custom shader: passed on to the generated SceneMaterial
 */
class Material(
    repeatU: Float = 1.0f,
    repeatV: Float = 1.0f,
    offsetU: Float = 0.0f,
    offsetV: Float = 0.0f,
    baseColor: Color4 = Color4(0.5f, 0.5f, 0.5f, 1.0f),
    metallicInternal: Float = 0.0f,
    roughnessInternal: Float = 0.30f,
    unlit: Boolean = false,
    alphaMode: Int = AlphaMode.OPAQUE.ordinal,
    shader: String = "",
    baseTextureAndroidResourceId: Int = 0,
    baseTextureScale: Float = 1.0f,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.material_class
    override val createDefaultInstance: () -> Material = { Material() }

    val repeatUId: Int = R.id.material_repeat_u
    val repeatVId: Int = R.id.material_repeat_v
    val offsetUId: Int = R.id.material_offset_u
    val offsetVId: Int = R.id.material_offset_v
    val baseColorId: Int = R.id.material_base_color
    val metallicInternalId: Int = R.id.material_metallic_internal
    val roughnessInternalId: Int = R.id.material_roughness_internal
    val unlitId: Int = R.id.material_unlit
    val alphaModeId: Int = R.id.material_alpha_mode
    val shaderId: Int = R.id.material_shader
    val baseTextureAndroidResourceIdId: Int = R.id.material_base_texture_android_resource_id
    val baseTextureScaleId: Int = R.id.material_base_texture_scale

    val repeatUData: FloatAttributeData = FloatAttributeData(repeatUId)
    val repeatVData: FloatAttributeData = FloatAttributeData(repeatVId)
    val offsetUData: FloatAttributeData = FloatAttributeData(offsetUId)
    val offsetVData: FloatAttributeData = FloatAttributeData(offsetVId)
    val baseColorData: Color4AttributeData = Color4AttributeData(baseColorId)
    val metallicInternalData: FloatAttributeData = FloatAttributeData(metallicInternalId)
    val roughnessInternalData: FloatAttributeData = FloatAttributeData(roughnessInternalId)
    val unlitData: BooleanAttributeData = BooleanAttributeData(unlitId)
    val alphaModeData: IntAttributeData = IntAttributeData(alphaModeId)
    val shaderData: StringAttributeData = StringAttributeData(shaderId)
    val baseTextureAndroidResourceIdData: IntAttributeData = IntAttributeData(baseTextureAndroidResourceIdId)
    val baseTextureScaleData: FloatAttributeData = FloatAttributeData(baseTextureScaleId)

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }

    val attributeTypeCounts_: IntArray =
        intArrayOf(
            3,
            0,
            11,
            1,
        )
    /**
     * attributeKeys_ and attributeTypes_ are parallel arrays: entry i of one describes entry i of
     * the other. Reordering one without the other mismatches keys and types.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            repeatUId,
            repeatVId,
            offsetUId,
            offsetVId,
            baseColorId,
            metallicInternalId,
            roughnessInternalId,
            unlitId,
            alphaModeId,
            shaderId,
            baseTextureAndroidResourceIdId,
            baseTextureScaleId,
        )
    /**
     * unlit is declared INT here and in attrMetaData_, although its property is a
     * BooleanAttribute.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * These strings match the names passed to each attribute delegate below. Renaming a property
     * means updating both.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "repeatU" to repeatUId,
            "repeatV" to repeatVId,
            "offsetU" to offsetUId,
            "offsetV" to offsetVId,
            "baseColor" to baseColorId,
            "metallicInternal" to metallicInternalId,
            "roughnessInternal" to roughnessInternalId,
            "unlit" to unlitId,
            "alphaMode" to alphaModeId,
            "shader" to shaderId,
            "baseTextureAndroidResourceId" to baseTextureAndroidResourceIdId,
            "baseTextureScale" to baseTextureScaleId,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            repeatUId to (RegisteredAttributeType.FLOAT to "repeatU"),
            repeatVId to (RegisteredAttributeType.FLOAT to "repeatV"),
            offsetUId to (RegisteredAttributeType.FLOAT to "offsetU"),
            offsetVId to (RegisteredAttributeType.FLOAT to "offsetV"),
            baseColorId to (RegisteredAttributeType.COLOR4 to "baseColor"),
            metallicInternalId to (RegisteredAttributeType.FLOAT to "metallicInternal"),
            roughnessInternalId to (RegisteredAttributeType.FLOAT to "roughnessInternal"),
            unlitId to (RegisteredAttributeType.INT to "unlit"),
            alphaModeId to (RegisteredAttributeType.INT to "alphaMode"),
            shaderId to (RegisteredAttributeType.STRING to "shader"),
            baseTextureAndroidResourceIdId to (RegisteredAttributeType.INT to "baseTextureAndroidResourceId"),
            baseTextureScaleId to (RegisteredAttributeType.FLOAT to "baseTextureScale"),
        )

    // Global cache for SceneTextures, keyed by Android resource ID or by a key combining
    // resource ID and texture scale.
    private val sceneTextureCache: HashMap<Int, SceneTexture> = HashMap()

    /**
     * Registers a SceneTexture in the global cache under the given key.
     *
     * @param key The cache key, e.g. an Android resource ID
     * @param texture The SceneTexture to register
     */
    public fun registerSceneTexture(key: Int, texture: SceneTexture) {
      // Overwrites any texture already stored under the key. A key equal to a resource ID takes
      // precedence over scaled lookups for that resource, because generateSceneMaterial checks the
      // plain resource ID first.
      sceneTextureCache[key] = texture
    }

    /** Clears the SceneTexture cache. */
    internal fun clearSceneTextureCache() {
      // Only this call removes entries. Otherwise textures stay cached for as long as the
      // companion lives and are shared by every Material.
      sceneTextureCache.clear()
    }
  }

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  /**
   * Each delegate takes the constructor parameter of the same name as its initial value.
   */
  var repeatU: Float by FloatAttribute("repeatU", repeatUId, this, repeatU)
  var repeatV: Float by FloatAttribute("repeatV", repeatVId, this, repeatV)
  var offsetU: Float by FloatAttribute("offsetU", offsetUId, this, offsetU)
  var offsetV: Float by FloatAttribute("offsetV", offsetVId, this, offsetV)
  var baseColor: Color4 by Color4Attribute("baseColor", baseColorId, this, baseColor)
  var metallicInternal: Float by
      FloatAttribute("metallicInternal", metallicInternalId, this, metallicInternal)
  var roughnessInternal: Float by
      FloatAttribute("roughnessInternal", roughnessInternalId, this, roughnessInternal)
  var unlit: Boolean by BooleanAttribute("unlit", unlitId, this, unlit)
  var alphaMode: Int by IntAttribute("alphaMode", alphaModeId, this, alphaMode)
  var shader: String by StringAttribute("shader", shaderId, this, shader)
  var baseTextureAndroidResourceId: Int by
      IntAttribute(
          "baseTextureAndroidResourceId",
          baseTextureAndroidResourceIdId,
          this,
          baseTextureAndroidResourceId,
      )
  var baseTextureScale: Float by
      FloatAttribute("baseTextureScale", baseTextureScaleId, this, baseTextureScale)

  // metallic and roughness are clamped to [0, 1] when read
  var metallic: Float
    get() = metallicInternal.coerceIn(0.0f, 1.0f)
    set(value) {
      metallicInternal = value
    }

  /**
   * Same rule as metallic. Example: roughness = -0.2f stores -0.2f and reads back 0.0f.
   */
  var roughness: Float
    get() = roughnessInternal.coerceIn(0.0f, 1.0f)
    set(value) {
      roughnessInternal = value
    }

  /**
   * Generates a SceneMaterial instance based on the properties defined in this Material component.
   *
   * This method handles both color and texture materials:
   * - For color materials: Creates a material with the specified base color
   * - For textured materials: Loads texture from resources, applies scaling, and caches it
   *
   * The generated SceneMaterial will have the following properties applied:
   * - Texture or base color
   * - UV tiling (repeatU, repeatV) and offsetting (offsetU, offsetV)
   * - Roughness and metallic values
   * - Alpha mode
   * - Unlit mode (if enabled)
   * - Shader
   *
   * Example:
   * ```kotlin
   * // Create entity with mesh
   * val boxEntity = Entity.create(listOf(
   *   Mesh("Box".toUri()),
   *   Material().apply {
   *     baseColor = Color4(1f, 0.5f, 0f, 1f)
   *     roughness = 0.3f
   *   }
   * ))
   * ```
   *
   * @param entity The entity that will use this material
   * @param ctx Context for accessing resources
   * @return SceneMaterial instance configured according to this component's properties
   */
  fun generateSceneMaterial(entity: Entity, ctx: Context): SceneMaterial {
    // Read once so that the branch and the cache key both use the same value.
    val androidResId = baseTextureAndroidResourceId

    return (
            // Base texture/color with caching
            if (androidResId != 0) {
              // Lookup order: a texture registered under the bare resource ID wins whatever
              // baseTextureScale is. Then comes the scale-specific key, and only on a miss is a
              // new texture loaded.
              val sceneTexture =
                  sceneTextureCache[androidResId]
                      ?: run {
                        // Cache key combines androidResId and baseTextureScale
                        val cacheKey = androidResId * 31 + baseTextureScale.hashCode()

                        sceneTextureCache[cacheKey]
                            ?: run {
                              val newTex =
                                  if (baseTextureScale != 1f) {
                                    SceneTexture.fromResource(
                                        ctx,
                                        androidResId,
                                        scale = baseTextureScale, // Use custom scale
                                    )
                                  } else {
                                    SceneTexture.fromResource(ctx, androidResId)
                                  }
                              // Stored under the combined key, never under the bare resource ID.
                              // The first lookup therefore only hits textures added through
                              // registerSceneTexture.
                              sceneTextureCache[cacheKey] = newTex
                              newTex
                            }
                      }

              // alphaMode must be a valid AlphaMode ordinal. Otherwise entries[alphaMode] throws
              // IndexOutOfBoundsException.
              SceneMaterial(sceneTexture, AlphaMode.entries[alphaMode], shader)
            } else {
              SceneMaterial(
                  SceneTexture(
                      Color.valueOf(
                          baseColor.red,
                          baseColor.green,
                          baseColor.blue,
                          baseColor.alpha,
                      )
                  ),
                  AlphaMode.entries[alphaMode],
                  shader,
              )
            }
        )
        .apply {
          // Tiling and offset are applied on both the texture and the color path.
          setRepeat(repeatU, repeatV, offsetU, offsetV)
          // Reads the clamped getters, so out-of-range stored values reach the SceneMaterial as 0
          // or 1.
          setRoughnessMetallicness(roughness, metallic)
          // When unlit is false, setUnlit is not called, and the material keeps its initial
          // lighting state.
          if (unlit) setUnlit(true)
        }
  }
}
