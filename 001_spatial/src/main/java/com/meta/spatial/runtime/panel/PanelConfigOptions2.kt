package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
sealed interface PanelConfigOptions2 {
  public abstract class Node

  public fun any(predicate: (PanelConfigOptions2Element<Node>) -> Boolean): Boolean = false

  public fun all(predicate: (PanelConfigOptions2Element<Node>) -> Boolean): Boolean = true

  /**
   * Chaining the companion returns this unchanged; any other value becomes a combined pair that
   * keeps left and right order
   * (the right one is inner and overrides the left).
   */
  public infix fun then(other: PanelConfigOptions2): PanelConfigOptions2 {
    return when (other) {
      // PanelConfigOptions2 is the identity element of the monoid defined by this operator.
      is PanelConfigOptions2.Companion -> this
      else ->
          com.meta.spatial.runtime.panel.CombinedPanelConfigOptions2(
              outer = this,
              inner = other,
          )
    }
  }

  /**
   * Null here; elements override this to answer for their own node type.
   */
  public operator fun <R : Node> get(type: Class<R>): R? = null

  public companion object : PanelConfigOptions2 {
    public const val TAG = "PanelConfigOptions2"

    public infix fun then(other: PanelConfigOptions2Element<Node>): PanelConfigOptions2 = other

    override fun toString(): String = "PanelConfigOptions2"
  }
}

/** Looks up the node of type [R]; see [PanelConfigOptions2.get]. */
@SpatialSDKExperimentalAPI
public inline fun <reified R : PanelConfigOptions2.Node> PanelConfigOptions2.get(): R? =
    get(R::class.java)
