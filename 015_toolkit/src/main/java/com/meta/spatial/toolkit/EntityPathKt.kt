/*
 * Supplies a capacity-bounded LRU set and Entity extensions that forward to EntityPath; the
 * JvmName fixes the Java-facing class name.
 */
@file:JvmName("EntityPathKt")

package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import java.util.Collections
import java.util.LinkedHashMap

fun <T> newBoundedLruSet(maxSize: Int): MutableSet<T> {
  require(maxSize > 0) { "maxSize must be positive, was $maxSize" }
  // Access-ordered map that evicts the least recently used entry once maxSize is exceeded.
  val map =
      object : LinkedHashMap<T, Boolean>(maxSize, 0.75f, true) {
        // Evicts once an insert pushes size past maxSize: with maxSize 2, adding a, b, then c
        // drops a unless a was re-added since.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, Boolean>?): Boolean =
            size > maxSize
      }
  return Collections.newSetFromMap(map)
}

@SpatialSDKExperimentalAPI fun Entity.findByPath(path: String): Entity? = EntityPath.findRelative(this, path)

@SpatialSDKExperimentalAPI fun Entity.findChildByName(name: String): Entity? = EntityPath.childOf(this, name)

@SpatialSDKExperimentalAPI fun Entity.getPath(): String? = EntityPath.pathOf(this)
