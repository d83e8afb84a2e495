/*
 * Maps each schema AttributeType to the matching *_ATTRIBUTE value, so that code producing
 * component attributes can look up the value for a declared type.
 */
package com.meta.spatial.plugin.schematizedcomponents

/**
 * PATH_BY_FILE_PICKER and STRING both map to STRING_ATTRIBUTE, so the map is not one-to-one and
 * cannot be inverted to recover the AttributeType. A type missing from the map returns null from a
 * plain lookup.
 */
internal val attributeTypeToKotlinType =
    mapOf(
        AttributeType.INT to INT_ATTRIBUTE,
        AttributeType.LONG to LONG_ATTRIBUTE,
        AttributeType.FLOAT to FLOAT_ATTRIBUTE,
        AttributeType.STRING to STRING_ATTRIBUTE,
        AttributeType.BOOLEAN to BOOLEAN_ATTRIBUTE,
        AttributeType.ENUM to ENUM_ATTRIBUTE,
        AttributeType.UUID to UUID_ATTRIBUTE,
        AttributeType.URI to URI_ATTRIBUTE,
        AttributeType.VECTOR2 to VECTOR2_ATTRIBUTE,
        AttributeType.VECTOR3 to VECTOR3_ATTRIBUTE,
        AttributeType.VECTOR4 to VECTOR4_ATTRIBUTE,
        AttributeType.COLOR4 to COLOR4_ATTRIBUTE,
        AttributeType.POSE to POSE_ATTRIBUTE,
        AttributeType.MAP to MAP_ATTRIBUTE,
        AttributeType.ENTITY to ENTITY_ATTRIBUTE,
        AttributeType.TIME to TIME_ATTRIBUTE,
        // This is a string type that is used to store a path to a file
        AttributeType.PATH_BY_FILE_PICKER to STRING_ATTRIBUTE,
    )
