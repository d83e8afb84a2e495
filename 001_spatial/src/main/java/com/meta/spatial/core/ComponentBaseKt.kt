/*
 * Runs a block against a fresh ComponentRecyler and then recycles everything it gathered,
 * returning the block's result; CB_EnableCaching starts true when the build's component cache
 * level is at least 2.
 */
package com.meta.spatial.core

inline fun <T> recycler(func: ComponentRecyler.() -> T): T {
  val recycler: ComponentRecyler = ComponentRecyler()
  val t = recycler.func()
  recycler.recycleAll()
  return t
}

var CB_EnableCaching: Boolean = BuildConfig.COMPONENTCACHE_LEVEL >= 2
