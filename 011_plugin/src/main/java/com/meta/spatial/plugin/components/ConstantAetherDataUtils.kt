package com.meta.spatial.plugin.components

/**
 * Types allowed as inner types for any attribute that is not a Map or Tuple.
 */
internal val AETHER_ATTRIBUTE_INNER_TYPES =
    setOf(
        "kotlin.Int",
        "kotlin.Float",
        "kotlin.Long",
        "kotlin.String",
        "kotlin.Boolean",
        "com.meta.aether.core.Vector2",
        "com.meta.aether.core.Vector3",
        "com.meta.aether.core.Vector4",
        "com.meta.aether.core.Pose",
        "com.meta.aether.core.Entity",
        "com.meta.aether.core.Time",
    ) + "kotlin.Int?"

/**
 * Inner types used for Maps.
 */
internal val SUPPORTED_MAP_TYPES =
    setOf(
        "kotlin.collections.HashMap",
        "kotlin.collections.Map",
        "kotlin.collections.MutableMap",
    )

/**
 * Inner types used for Tuples.
 */
internal val SUPPORTED_TUPLE_TYPES = setOf("kotlin.Array")

/** Mapping from an Aether attribute type to a shorthand eligible type for class generation */
internal val AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND =
    AETHER_ATTRIBUTE_INNER_TYPES.associateWith { it.substringAfterLast('.') } +
        SUPPORTED_MAP_TYPES.associateWith { "Map" } +
        SUPPORTED_TUPLE_TYPES.associateWith { "Tuple" }

/** A set of components that are already handled by Cosmo. */
val FILTER_COSMO_HANDLED_COMPONENTS =
    setOf(
        "com.meta.aether.toolkit.Transform",
        "com.meta.aether.toolkit.TransformParent",
        "com.meta.aether.toolkit.Mesh",
        "com.meta.aether.toolkit.Scale",
        "com.meta.aether.toolkit.Named",
        "com.meta.aether.toolkit.GLXF",
        "com.meta.aether.toolkit.GLXFRoot",
        "com.meta.aether.toolkit.MeshMaterialOverrides",
        "com.meta.aether.toolkit.Material",
        "com.meta.aether.toolkit.LoadScene",
        "com.meta.aether.toolkit.Anchor",
    )
