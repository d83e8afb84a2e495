package com.meta.spatial.channels.routing

/**
 * Well-known capability prefixes for routing.
 */
object RoutingCapabilities {
    /** Entity targeting capability: "panel.entity.{entityId}" */
    private const val ENTITY_PREFIX = "panel.entity."

    /** Panel type capability: "panel.type.{type}" */
    private const val TYPE_PREFIX = "panel.type."

    /** Generic capability prefix for custom tags. */
    private const val CAPABILITY_PREFIX = "panel.capability."

    /** Create entity-specific capability for targeted routing. */
    fun forEntity(entityId: Long): String = "$ENTITY_PREFIX$entityId"

    /** Parse entity ID from capability string, or null if not an entity capability. */
    fun parseEntityId(capability: String): Long? {
        // The prefix check keeps type and custom capabilities out of the number parse.
        if (!capability.startsWith(ENTITY_PREFIX)) return null
        // A tail that is not a plain number gives null. For example, forEntityAndType(42, "x")
        // yields "panel.entity.42.type.x", whose tail "42.type.x" does not parse.
        return capability.removePrefix(ENTITY_PREFIX).toLongOrNull()
    }

    /** Create panel type capability for type-based routing. */
    fun forPanelType(type: String): String = "$TYPE_PREFIX$type"

    /** Parse panel type from capability string, or null if not a type capability. */
    fun parsePanelType(capability: String): String? {
        if (!capability.startsWith(TYPE_PREFIX)) return null
        // A bare "panel.type." returns an empty string, not null.
        return capability.removePrefix(TYPE_PREFIX)
    }

    /** Create custom capability tag. */
    fun forCapability(name: String): String = "$CAPABILITY_PREFIX$name"

    /** Create composite capability for entity on specific type. */
    fun forEntityAndType(entityId: Long, type: String): String = "$ENTITY_PREFIX$entityId.type.$type"
}
