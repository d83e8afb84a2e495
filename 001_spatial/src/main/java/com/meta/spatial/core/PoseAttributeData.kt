/*
 * Wraps a single Int id; as a data class, its equality and hashing follow that id.
 */
package com.meta.spatial.core

data class PoseAttributeData(val id: Int)
