/*
 * Wraps a single Int id, and as a data class its equality and hashing follow that id.
 */
package com.meta.spatial.core

data class TimeAttributeData(val id: Int)
