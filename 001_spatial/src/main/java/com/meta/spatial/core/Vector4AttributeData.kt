/*
 * Wraps one integer id, with equality and hashing on that id.
 */
package com.meta.spatial.core

data class Vector4AttributeData(val id: Int)
