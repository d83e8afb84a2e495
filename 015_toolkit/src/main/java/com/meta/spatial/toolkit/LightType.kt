package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/** Represents the type of light emitted by an entity. */
@DoNotStrip
enum class LightType {
  /** Shines light in all directions from one point. Think a lightbulb. */
  POINT,

  /** Shines light in a cone from a point. Think a flashlight. */
  SPOT,
}
