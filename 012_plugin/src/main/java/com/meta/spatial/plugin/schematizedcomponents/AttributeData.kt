/*
 * Holds an attribute's AttributeType with optional strings, such as default value, description and
 * custom id, each null by default.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class AttributeData(
    val type: AttributeType,
    val defaultValue: String? = null,
    val description: String? = null,
    val keyType: String? = null,
    val valueType: String? = null,
    val customId: String? = null,
    val customStringName: String? = null,
    val defaultExpression: String? = null,
)
