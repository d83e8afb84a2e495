/*
 * Marks a type that holds a mutable set of its view models.
 */
package com.meta.spatial.toolkit

interface SpatialViewModelOwner {
  val viewModels: MutableSet<SpatialViewModel>
}
