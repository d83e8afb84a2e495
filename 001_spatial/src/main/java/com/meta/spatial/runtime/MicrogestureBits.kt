/*
 * Assigns each microgesture a distinct bit, five per hand, so a gesture set fits in one Int; the
 * combined masks isolate one hand's bits by AND.
 */
package com.meta.spatial.runtime

object MicrogestureBits {
  val LeftMicrogestureSwipeLeft = 0x00000001

  val LeftMicrogestureSwipeRight = 0x00000002

  val LeftMicrogestureSwipeForward = 0x00000004

  val LeftMicrogestureSwipeBack = 0x00000008

  val LeftMicrogestureTapThumb = 0x00000010

  /**
   * Right-hand flags begin at bit 5, directly above left-hand bits 0 through 4.
   */
  val RightMicrogestureSwipeLeft = 0x00000020

  val RightMicrogestureSwipeRight = 0x00000040

  val RightMicrogestureSwipeForward = 0x00000080

  val RightMicrogestureSwipeBack = 0x00000100

  val RightMicrogestureTapThumb = 0x00000200

  // Combined masks
  val LeftMicrogestures =
      LeftMicrogestureSwipeLeft or
          LeftMicrogestureSwipeRight or
          LeftMicrogestureSwipeForward or
          LeftMicrogestureSwipeBack or
          LeftMicrogestureTapThumb

  val RightMicrogestures =
      RightMicrogestureSwipeLeft or
          RightMicrogestureSwipeRight or
          RightMicrogestureSwipeForward or
          RightMicrogestureSwipeBack or
          RightMicrogestureTapThumb

  /**
   * Covers bits 0 through 9, giving 0x3FF.
   */
  val AllMicrogesturesMask = LeftMicrogestures or RightMicrogestures
}
