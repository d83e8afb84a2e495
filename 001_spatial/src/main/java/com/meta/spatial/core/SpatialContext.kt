/*
 * Wraps an Android Context so that a request for SpatialInterface, by class name or by class,
 * returns the given SpatialInterface; all other requests go to the wrapped context.
 */
package com.meta.spatial.core

import android.content.Context
import android.content.ContextWrapper

public class SpatialContext(ctx: Context, public val spatial: SpatialInterface) :
    ContextWrapper(ctx) {
  override fun getSystemService(name: String): Any? {
    if (name == SpatialInterface::class.java.name) {
      return spatial
    }
    return super.getSystemService(name)
  }

  override fun getSystemServiceName(serviceClass: Class<*>): String? {
    if (serviceClass == SpatialInterface::class.java) {
      return SpatialInterface::class.java.name
    }
    return super.getSystemServiceName(serviceClass)
  }
}
