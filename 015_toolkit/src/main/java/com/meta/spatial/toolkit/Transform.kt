/*
 * Defines an entity component that stores one pose, exposed as the transform property through a
 * PoseAttribute delegate under the transform_transform key. The companion object holds fixed
 * metadata tables (keys, primitive types, a name-to-key lookup, attribute metadata), and its
 * overrides return these tables unchanged. It also provides a default-instance factory that yields
 * Transform(Pose()). build hands a TransformBuilder to the caller's lambda and turns the step
 * chain it records into a Transform.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Transform(transform: Pose = Pose()) : ComponentBase() {

    companion object : ComponentCompanion {
        override val id: Int = R.id.transform_class

        /**
         * The lambda must create at least one step on the builder, or tb.build() fails on its null
         * step.
         */
        fun build(init: (TransformBuilder) -> Unit): Transform {
            val tb = TransformBuilder()
            init(tb)
            return tb.build()
        }

        val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 7, 0)
        val attributeKeys_: IntArray = intArrayOf(R.id.transform_transform)
        val attributeTypes_: IntArray =
            intArrayOf(AttributePrimitive.POSE.ordinal)
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf<Int, Class<out Enum<*>>>()
        /**
         * Maps the attribute name the delegate uses to its integer key, so keyStringToKeyIntMap
         * returns null for any other name.
         */
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf("transform" to R.id.transform_transform)
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf<Int, Pair<RegisteredAttributeType, String>>(
                R.id.transform_transform to
                    Pair(RegisteredAttributeType.POSE, "transform")
            )
        override val createDefaultInstance: () -> Transform =
            { Transform() }
        val transformId = R.id.transform_transform
        val transformData = PoseAttributeData(transformId)

        override fun attributeTypeCountAvailable(): Boolean {
            return true
        }

        override fun attributeTypeCounts(): IntArray {
            return attributeTypeCounts_
        }

        override fun attributeKeys(): IntArray {
            return attributeKeys_
        }

        override fun attributeTypes(): IntArray {
            return attributeTypes_
        }

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
            return attrMetaData_
        }

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
            return enumClassesMap_
        }

        override fun keyStringToKeyIntMap(keyString: String): Int? {
            return keyStringToKeyIntMap_[keyString]
        }
    }

    override fun typeID(): Int {
        return id
    }

    override fun companion(): ComponentCompanion {
        return Companion
    }

    override fun companionUnsafe(): ComponentCompanion? {
        return Companion
    }

    override var cachable: Boolean = CB_EnableCaching

    /**
     * Reads and writes go through the delegate, which gets this component, the same name and key
     * as the companion tables, and the constructor pose as its starting value.
     */
    var transform: Pose by PoseAttribute("transform", transformId, this, transform)
}
