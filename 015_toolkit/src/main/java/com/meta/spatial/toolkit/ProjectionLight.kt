/*
 * Defines an entity component for a projection light with nine typed attributes, such as its
 * source panel entity, light type, intensity, range and several flags. The companion keeps
 * parallel tables (keys, primitive types, names, metadata, enum classes) that all list the
 * attributes in one fixed order, and keyToIndex maps each id to its position in that order. Each
 * instance stores its values through property delegates that read and write numbered slots in a
 * nine-slot layout. initLayout has to run before those delegates are created. Adding or reordering
 * an attribute means changing every table, the count, keyToIndex, the layout size and the delegate
 * index together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class ProjectionLight
@JvmOverloads
constructor(
    sourcePanel: Entity = Entity.nullEntity(),
    lightType: LightType = LightType.POINT,
    intensity: Float = 1.0f,
    range: Float = 5.0f,
    smoothingSpeed: Float = 0.15f,
    jitterEnabled: Boolean = true,
    sampleMipLevel: Int = -1,
    enabled: Boolean = true,
    useGpuSampling: Boolean = false,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.projection_light_class

    /**
     * The entries add up to 9, the attribute count, and attributeTypes_ holds five INT, one ENTITY
     * and three FLOAT entries, with nothing in a fourth group.
     */
    val attributeTypeCounts_ = intArrayOf(5, 1, 3, 0)

    /**
     * The position of each key here is the slot index that keyToIndex returns and that the
     * matching delegate is given.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.projection_light_source_panel,
            R.id.projection_light_light_type,
            R.id.projection_light_intensity,
            R.id.projection_light_range,
            R.id.projection_light_smoothing_speed,
            R.id.projection_light_jitter_enabled,
            R.id.projection_light_sample_mip_level,
            R.id.projection_light_enabled,
            R.id.projection_light_use_gpu_sampling,
        )

    /**
     * Flags and the light type have no primitive of their own and are listed as INT, so entry 1
     * (lightType) and entries 5 to 8 are all INT ordinals.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /**
     * Only lightType is an enum, so this map lets its stored INT be read back as a LightType.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.projection_light_light_type to LightType::class.java)

    /**
     * The keys are the Kotlin property names, so renaming a property without changing its string
     * breaks lookup by name.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "sourcePanel" to R.id.projection_light_source_panel,
            "lightType" to R.id.projection_light_light_type,
            "intensity" to R.id.projection_light_intensity,
            "range" to R.id.projection_light_range,
            "smoothingSpeed" to R.id.projection_light_smoothing_speed,
            "jitterEnabled" to R.id.projection_light_jitter_enabled,
            "sampleMipLevel" to R.id.projection_light_sample_mip_level,
            "enabled" to R.id.projection_light_enabled,
            "useGpuSampling" to R.id.projection_light_use_gpu_sampling,
        )

    /**
     * Unlike attributeTypes_, the three flags are registered here as BOOLEAN, while lightType
     * stays INT.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.projection_light_source_panel to Pair(RegisteredAttributeType.ENTITY, "sourcePanel"),
            R.id.projection_light_light_type to Pair(RegisteredAttributeType.INT, "lightType"),
            R.id.projection_light_intensity to Pair(RegisteredAttributeType.FLOAT, "intensity"),
            R.id.projection_light_range to Pair(RegisteredAttributeType.FLOAT, "range"),
            R.id.projection_light_smoothing_speed to
                Pair(RegisteredAttributeType.FLOAT, "smoothingSpeed"),
            R.id.projection_light_jitter_enabled to
                Pair(RegisteredAttributeType.BOOLEAN, "jitterEnabled"),
            R.id.projection_light_sample_mip_level to
                Pair(RegisteredAttributeType.INT, "sampleMipLevel"),
            R.id.projection_light_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            R.id.projection_light_use_gpu_sampling to
                Pair(RegisteredAttributeType.BOOLEAN, "useGpuSampling"),
        )

    /**
     * The names follow the same order as attributeKeys_, so attributeNames_[i] names slot i.
     */
    val attributeNames_ =
        arrayOf(
            "sourcePanel",
            "lightType",
            "intensity",
            "range",
            "smoothingSpeed",
            "jitterEnabled",
            "sampleMipLevel",
            "enabled",
            "useGpuSampling",
        )

    /**
     * This has to equal the length of each table and the size passed to initLayout.
     */
    override fun attributeCount(): Int = 9

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * For example, R.id.projection_light_range gives 3, its position in attributeKeys_. Any id
     * from another component gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.projection_light_source_panel -> 0
        R.id.projection_light_light_type -> 1
        R.id.projection_light_intensity -> 2
        R.id.projection_light_range -> 3
        R.id.projection_light_smoothing_speed -> 4
        R.id.projection_light_jitter_enabled -> 5
        R.id.projection_light_sample_mip_level -> 6
        R.id.projection_light_enabled -> 7
        R.id.projection_light_use_gpu_sampling -> 8
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * An unknown name gives null rather than a default id.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The instance built here uses every constructor default: a null source panel, POINT,
     * intensity 1.0, range 5.0 and sampleMipLevel -1.
     */
    override val createDefaultInstance: () -> ProjectionLight = { ProjectionLight() }

    val sourcePanelId = R.id.projection_light_source_panel
    val lightTypeId = R.id.projection_light_light_type
    val intensityId = R.id.projection_light_intensity
    val rangeId = R.id.projection_light_range
    val smoothingSpeedId = R.id.projection_light_smoothing_speed
    val jitterEnabledId = R.id.projection_light_jitter_enabled
    val sampleMipLevelId = R.id.projection_light_sample_mip_level
    val enabledId = R.id.projection_light_enabled
    val useGpuSamplingId = R.id.projection_light_use_gpu_sampling

    /**
     * These descriptors are built once in the companion and keyed by the same ids as the
     * delegates.
     */
    val sourcePanelData = EntityAttributeData(sourcePanelId)
    val lightTypeData = EnumAttributeData(lightTypeId)
    val intensityData = FloatAttributeData(intensityId)
    val rangeData = FloatAttributeData(rangeId)
    val smoothingSpeedData = FloatAttributeData(smoothingSpeedId)
    val jitterEnabledData = BooleanAttributeData(jitterEnabledId)
    val sampleMipLevelData = IntAttributeData(sampleMipLevelId)
    val enabledData = BooleanAttributeData(enabledId)
    val useGpuSamplingData = BooleanAttributeData(useGpuSamplingId)
  }

  // Each instance starts from the CB_EnableCaching setting, and because this is a var it can be
  // changed per instance.
  override var cachable: Boolean = CB_EnableCaching

  // The layout must exist before the attribute delegates register their slots.
  init {
    // The slot count 9 covers delegate indices 0 to 8.
    initLayout(9)
  }

  // The third argument is the slot index and has to match keyToIndex for the same id.
  var sourcePanel: Entity by EntityAttribute(sourcePanelId, this, 0, sourcePanel)
  // The enum delegate is given LightType's class so it can convert between the stored value and
  // the enum.
  var lightType: LightType by
      EnumAttribute(lightTypeId, this, 1, LightType::class.java, lightType)
  var intensity: Float by FloatAttribute(intensityId, this, 2, intensity)
  var range: Float by FloatAttribute(rangeId, this, 3, range)
  var smoothingSpeed: Float by FloatAttribute(smoothingSpeedId, this, 4, smoothingSpeed)
  var jitterEnabled: Boolean by BooleanAttribute(jitterEnabledId, this, 5, jitterEnabled)
  var sampleMipLevel: Int by IntAttribute(sampleMipLevelId, this, 6, sampleMipLevel)
  var enabled: Boolean by BooleanAttribute(enabledId, this, 7, enabled)
  var useGpuSampling: Boolean by BooleanAttribute(useGpuSamplingId, this, 8, useGpuSampling)

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  // This always returns the companion here, so the nullable type never yields null from this
  // class.
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
