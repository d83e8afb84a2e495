package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType

/**
 * The size argument only seeds the size attribute. Both maps are expected to hold keys 0 until
 * size.
 */
class MeshMaterialOverrides(size: Int = 0) : ComponentBase() {
    override fun typeID(): Int = Companion.id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion? = Companion

    override var cachable: Boolean = CB_EnableCaching

    /**
     * Color values
     */
    var colors: MapDelegate<Int, Int> by ExperimentalMapAttribute(
        "colors",
        colorsId,
        this,
    )

    /**
     * Material indices
     */
    var materials: MapDelegate<Int, Int> by ExperimentalMapAttribute(
        "materials",
        materialsId,
        this,
    )

    /**
     * Number of material overrides
     */
    var size: Int by IntAttribute(
        "size",
        sizeId,
        this,
        size,
    )

    companion object : ComponentCompanion {
        // The three attribute ids below are used again in attributeKeys_, keyStringToKeyIntMap_
        // and attrMetaData_, so changing one means changing all of them.
        override val id: Int = R.id.mesh_material_overrides_class

        /** Whether attributes type count resource is available */
        override fun attributeTypeCountAvailable(): Boolean = true

        /** Get the list of attribute keys as ordered in bitwise enum */
        override fun attributeKeys(): IntArray = attributeKeys_

        /** List available enums classes as a map from key to enum class */
        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        /** Get the attribute types as ordered in bitwise enum */
        override fun attributeTypes(): IntArray = attributeTypes_

        /** Get the attribute type count */
        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        /** Validate and translate string key to integer key */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        /** Lambda function for creating default instance of MeshMaterialOverrides component */
        override val createDefaultInstance: () -> MeshMaterialOverrides = { MeshMaterialOverrides() }

        /** Get a map of registered attribute type to attribute keys and native names as ordered in bitwise enum */
        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

        val colorsId: Int = R.id.mesh_material_overrides_colors

        val materialsId: Int = R.id.mesh_material_overrides_materials

        val sizeId: Int = R.id.mesh_material_overrides_size

        // Index i here pairs with index i in attributeTypes_. Colors and materials are MAP and
        // size is INT, so reordering one array without the other mismatches the types.
        val attributeKeys_: IntArray =
            intArrayOf(
                R.id.mesh_material_overrides_colors,
                R.id.mesh_material_overrides_materials,
                R.id.mesh_material_overrides_size,
            )

        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

        val attributeTypes_: IntArray =
            intArrayOf(
                AttributePrimitive.MAP.ordinal,
                AttributePrimitive.MAP.ordinal,
                AttributePrimitive.INT.ordinal,
            )

        val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 2)

        // These strings must match the names given to the attribute delegates above, or lookups by
        // string miss and return null.
        val keyStringToKeyIntMap_: Map<String, Int> =
            mapOf(
                "colors" to R.id.mesh_material_overrides_colors,
                "materials" to R.id.mesh_material_overrides_materials,
                "size" to R.id.mesh_material_overrides_size,
            )

        // Each data object is bound to the same id as its delegate, so it addresses the same
        // stored attribute.
        val colorsData: ExperimentalMapAttributeData<Int, Int> = ExperimentalMapAttributeData<Int, Int>(colorsId)

        val materialsData: ExperimentalMapAttributeData<Int, Int> =
            ExperimentalMapAttributeData<Int, Int>(materialsId)

        val sizeData: IntAttributeData = IntAttributeData(sizeId)

        // The types here must agree with attributeTypes_ for each key, and the names with
        // keyStringToKeyIntMap_.
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(
                R.id.mesh_material_overrides_colors to Pair(RegisteredAttributeType.MAP, "colors"),
                R.id.mesh_material_overrides_materials to Pair(RegisteredAttributeType.MAP, "materials"),
                R.id.mesh_material_overrides_size to Pair(RegisteredAttributeType.INT, "size"),
            )
    }
}
