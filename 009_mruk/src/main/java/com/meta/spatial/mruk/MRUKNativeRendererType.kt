package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * Describes the type of renderer used by the backend interface.
 */
@DoNotStrip
public enum class MRUKNativeRendererType(public val code: Int) {
  /**
   * Used to indicate that no renderer has been set.
   */
  NONE(0),

  /**
   * Used to indicate that the renderer is a Vulkan renderer.
   */
  VULKAN(1),

  /**
   * Used to indicate that the renderer is an OpenGL renderer.
   */
  OPENGL(2)
  ;

  public companion object {
    /**
     * NONE takes code 0, so a zero code means no renderer; negative codes or codes above 2 throw
     * NullPointerException from findByValue.
     */
    private val types: Map<Int, MRUKNativeRendererType> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeRendererType = types[code]!!
  }
}
