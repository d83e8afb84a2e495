/*
 * Data for a schema enum and its values, each with an optional description.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class EnumData(
    val name: String,
    val values: MutableMap<String, EnumValueData>,
    val description: String? = null,
)

data class EnumValueData(val value: String, val description: String? = null)
