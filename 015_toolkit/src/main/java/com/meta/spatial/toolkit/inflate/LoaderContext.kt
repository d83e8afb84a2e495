/*
 * Holds per-level inflation state; the copy constructor carries the current entity into child
 * levels.
 */
package com.meta.spatial.toolkit.inflate

import com.meta.spatial.core.Entity

@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
class LoaderContext() {

  constructor(ctx: LoaderContext) : this() {
    entity_ = ctx.entity_
  }

  var entity_: Entity? = null
}
