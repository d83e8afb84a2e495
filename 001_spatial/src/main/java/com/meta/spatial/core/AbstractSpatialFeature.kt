/*
 * Stores the loader passed to onAttach so loadLibrary can delegate to it; calling loadLibrary
 * before onAttach throws because the field is lateinit.
 */
package com.meta.spatial.core

abstract class AbstractSpatialFeature : SpatialFeature {
  private lateinit var _libraryLoader: LibraryLoader

  override fun onAttach(libraryLoader: LibraryLoader) {
    _libraryLoader = libraryLoader
  }

  override fun loadLibrary(libName: String) {
    _libraryLoader.loadLibrary(libName)
  }
}
