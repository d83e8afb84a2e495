/*
 * Shared string constants for the XML element and attribute names that the schema parser and
 * writers match on, plus a license header and the core package name.
 */
package com.meta.spatial.plugin.schematizedcomponents

/**
 * EnumWriter prepends this header only when the generated package name starts with the spatial
 * SDK's own package prefix.
 */
val META_LICENSE = "// (c) Example Corp. and affiliates. Confidential and proprietary."

// xml namespace: schema elements carry none
val ns: String? = null

// xml element names
val COMPONENT_SCHEMA = "ComponentSchema"
val PACKAGE_NAME = "packageName"
val COMPONENT = "Component"
val COMPONENT_DESCRIPTION = "Description"
val COMPONENT_CODE = "Code"
val COMPONENT_COMPANION_CODE = "CompanionCode"
val COMPONENT_IMPORTS = "Imports"
val COMPONENT_DEPENDENT  = "Dependent"
val COMPONENT_CONSTRAINTS  = "Constraints"
val ENUM = "Enum"
val ENUM_VALUE = "EnumValue"
val INT_ATTRIBUTE = "IntAttribute"
val LONG_ATTRIBUTE = "LongAttribute"
val FLOAT_ATTRIBUTE = "FloatAttribute"
val STRING_ATTRIBUTE = "StringAttribute"
val BOOLEAN_ATTRIBUTE = "BooleanAttribute"
val ENUM_ATTRIBUTE = "EnumAttribute"
val UUID_ATTRIBUTE = "UUIDAttribute"
val URI_ATTRIBUTE = "URIAttribute"
val VECTOR2_ATTRIBUTE = "Vector2Attribute"
val VECTOR3_ATTRIBUTE = "Vector3Attribute"
val VECTOR4_ATTRIBUTE = "Vector4Attribute"
val COLOR4_ATTRIBUTE = "Color4Attribute"
val POSE_ATTRIBUTE = "PoseAttribute"
/**
 * The XML element is spelled with an Experimental prefix while the constant is not, so search
 * input files by the string.
 */
val MAP_ATTRIBUTE = "ExperimentalMapAttribute"
val ENTITY_ATTRIBUTE = "EntityAttribute"
val TIME_ATTRIBUTE = "TimeAttribute"
val PATH_BY_FILE_PICKER_ATTRIBUTE = "PathByFilePickerAttribute"

// xml attribute names
val NAME = "name"
/**
 * XML attribute names are case-sensitive, so each string must match the schema spelling exactly.
 */
val VALUE = "value"
val CUSTOM_ID = "customId"
val CUSTOM_STRING_NAME = "customStringName"
val DEFAULT_VALUE = "defaultValue"
val DEFAULT_EXPRESSION = "defaultExpression"
val DESCRIPTION = "description"
val KEY_TYPE = "keyType"
val VALUE_TYPE = "valueType"

// constants
val SPATIAL_CORE = "com.meta.spatial.core"
