/*
 * Base for config elements that each build a node with create or refresh one with update; get
 * answers a type lookup by creating a fresh node and returning it only if it is an instance of the
 * requested class.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
sealed class PanelConfigOptions2Element<N : PanelConfigOptions2.Node> : PanelConfigOptions2 {

  public abstract fun create(): N

  public abstract fun update(node: N)

  override fun <R : PanelConfigOptions2.Node> get(type: Class<R>): R? {
    val node = create()
    return if (type.isInstance(node)) {
      type.cast(node)
    } else {
      null
    }
  }

  public abstract override fun equals(other: Any?): Boolean

  public abstract override fun hashCode(): Int
}
