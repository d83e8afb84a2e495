package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

/**
 * Component holding one string attribute, "type". The constructor argument becomes its initial
 * value and defaults to empty.
 */
class AvatarAttachment(
    type: String = "",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Must equal the companion id so that instances and the companion name the same component type.
   */
  override fun typeID(): Int = AvatarAttachment.Companion.id

  override fun companion(): ComponentCompanion = AvatarAttachment

  /**
   * Never null here, and the same companion that companion() returns.
   */
  override fun companionUnsafe(): ComponentCompanion? = AvatarAttachment

  /**
   * The attribute tables below must stay in step: the same keys, in the same order, across
   * attributeKeys_, attributeTypes_, attrMetaData_ and keyStringToKeyIntMap_.
   */
  companion object : ComponentCompanion {
    /** The unique component identifier. */
    override val id: Int = R.id.avatar_attachment_class

    /** Internal utility method to update attribute type count references. Should not be used. */
    val attributeTypeCounts_ = intArrayOf(0, 0, 0, 1)

    /** Internal utility method to update attribute key references. Should not be used. */
    val attributeKeys_ = intArrayOf(R.id.avatar_attachment_type)

    /** Internal utility method to update attribute type references. Should not be used. */
    val attributeTypes_ = intArrayOf(AttributePrimitive.STRING.ordinal)

    /** Internal utility method to update attribute enum class references. Should not be used. */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    /** Internal utility method to convert string key to integer key. Should not be used. */
    val keyStringToKeyIntMap_ = mapOf("type" to R.id.avatar_attachment_type)

    /**
     * Internal utility method to store metadata about attributes within this component. Should not
     * be used.
     */
    val attrMetaData_ =
        mapOf(
            R.id.avatar_attachment_type to
                Pair(RegisteredAttributeType.STRING, "type"),
        )

    /** Creates an instance of the component with default values. */
    override val createDefaultInstance: () -> AvatarAttachment = { AvatarAttachment() }

    override fun attributeTypeCountAvailable(): Boolean = true

    /**
     * Returns the shared array itself, so changing the result changes it for every caller.
     */
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Unknown names give null instead of throwing.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /** Unique key for the "type" attribute. */
    val typeId: Int = R.id.avatar_attachment_type

    /** See [StringAttributeData] for additional properties and methods. */
    val typeData: StringAttributeData = StringAttributeData(typeId)
  }

  /** The value of the "type" attribute for this component instance. */
  var type: String by StringAttribute("type", typeId, this, type)
}
