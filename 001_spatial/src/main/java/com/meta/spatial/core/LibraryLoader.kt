/*
 * Single-method interface, so callers can pass a lambda that loads the named library.
 */
package com.meta.spatial.core

public fun interface LibraryLoader {
  public fun loadLibrary(name: String)
}
