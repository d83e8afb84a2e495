/*
 * Pairs one outer contour with a list of hole contours.
 */
package com.meta.spatial.toolkit

data class ContourGroup(val outer: Contour, val holes: List<Contour>)
