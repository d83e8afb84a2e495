/*
 * Wraps a single Int id, and as a data class its equality and hashing follow that id.
 */
package com.meta.spatial.core

data class URIAttributeData(val id: Int)
