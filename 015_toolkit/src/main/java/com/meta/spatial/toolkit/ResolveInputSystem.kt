package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase

/**
 * This system resolves the scene's input each time it executes.
 */
internal class ResolveInputSystem : SystemBase() {
  /**
   * Input is resolved once for each execution of this system.
   */
  override fun execute() {
    getScene().resolveInput()
  }
}
