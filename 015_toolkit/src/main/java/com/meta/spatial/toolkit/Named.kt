/*
 * Defines an entity component that holds one string attribute, name, along with the companion
 * metadata describing it: the type id, attribute keys, primitive types and the string-to-key
 * lookup. The companion's arrays and maps must all describe the same single attribute, keyed by
 * R.id.named_name, so changing one means changing the others to match. Every instance returns the
 * shared companion and enables caching.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class Named(name: String = "n/a") : ComponentBase() {
    companion object : ComponentCompanion {
        override val id: Int get() = componentTypeId

        override val createDefaultInstance: () -> Named = { Named() }

        override fun attributeTypeCountAvailable(): Boolean = true

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
        override fun attributeKeys(): IntArray = attributeKeys_
        override fun attributeTypes(): IntArray = attributeTypes_


        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
        /**
         * Any key string other than "name" yields null.
         */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        private val componentTypeId = R.id.named_class

        // attribute keys
        val nameId = R.id.named_name

        // one STRING attribute: name
        val attributeTypeCounts_ = intArrayOf(0, 0, 0, 1)
        /**
         * Keys and types are parallel arrays, so index 0 pairs R.id.named_name with the STRING
         * primitive.
         */
        val attributeKeys_ = intArrayOf(R.id.named_name)
        val attributeTypes_ = intArrayOf(AttributePrimitive.STRING.ordinal)

        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

        val keyStringToKeyIntMap_: Map<String, Int> =
            mapOf("name" to R.id.named_name)


        // Maps each attribute key to its registered type and attribute name.
        val attrMetaData_ =
            mapOf(
                R.id.named_name to Pair(RegisteredAttributeType.STRING, "name"),
            )

        val nameData = StringAttributeData(nameId)
    }

    override fun typeID() = componentTypeId

    override fun companion(): ComponentCompanion {
        return Companion
    }

    override fun companionUnsafe(): ComponentCompanion? {
        return Companion
    }

    override var cachable = CB_EnableCaching

    /**
     * The constructor argument only seeds the initial value, and later reads and writes go through
     * the StringAttribute delegate under nameId.
     */
    var name by StringAttribute(
        "name", nameId, this, name
    )
}
