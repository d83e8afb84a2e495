package com.meta.spatial.core

/**
 * Wraps one integer id, with equality and hashing on that id.
 */
data class Vector3AttributeData(val id: Int)
