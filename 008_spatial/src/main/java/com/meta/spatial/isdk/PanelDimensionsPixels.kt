/*
 * Holds a panel's width and height as whole pixel counts.
 */
package com.meta.spatial.isdk

data class PanelDimensionsPixels(val width: Int, val height: Int)
