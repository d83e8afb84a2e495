package com.meta.spatial.core

/**
 * Holds only an integer id for a Boolean attribute.
 */
data class BooleanAttributeData(val id: Int)
