/*
 * Layout options giving a panel its content view, either from a caller-supplied view creator or by
 * inflating a layout resource.
 */
package com.meta.spatial.runtime.panel

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
public data class ContentViewConfigOptions2(
    var layoutResourceId: Int? = null,
    var viewCreator: ((Context) -> View)? = null
) : LayoutOptions() {

  public fun getView(): ((Context) -> View)? {
    // A set viewCreator takes precedence; otherwise the returned lambda inflates layoutResourceId,
    // which must then be non-null or the call throws.
    return if (viewCreator == null) {
      { context ->
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(layoutResourceId!!, null, false)
      }
    } else {
      viewCreator
    }
  }
}
