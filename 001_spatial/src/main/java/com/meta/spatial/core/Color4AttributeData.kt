/*
 * Data class around a single integer id, so equality and hashing follow that id.
 */
package com.meta.spatial.core

data class Color4AttributeData(val id: Int)
