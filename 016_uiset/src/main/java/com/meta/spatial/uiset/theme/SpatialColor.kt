/*
 * Holds fixed Compose colors as 32-bit ARGB literals, where the top byte is alpha and 0xFF means
 * fully opaque; the object keeps no state beyond these values.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.ui.graphics.Color

object SpatialColor {
    val b70 = Color(0xFF0064E0)
    val b50 = Color(0xFF47A5FA)
    val r80 = Color(0xFFAA0A1E)
    val r50 = Color(0xFFF05F69)
    val g80 = Color(0xFF007D1E)
    val g50 = Color(0xFF6EE146)
    val y60 = Color(0xFFF0AA19)
    val gray110 = Color(0xFF0E161B)
    val gray100 = Color(0xFF1C2B33)
    val gray90 = Color(0xFF283943)
    val gray30 = Color(0xFFCBD2D9)
    val gray20 = Color(0xFFDEE3E9)
    val gray10 = Color(0xFFF1F4F7)
    /**
     * For the white and black entries the suffix is the alpha percentage, e.g. 0x1a is 26/255,
     * about 10%, and 0xe6 is 230/255, about 90%.
     */
    val white10 = Color(0x1affffff)
    val white15 = Color(0x26ffffff)
    val white20 = Color(0x33ffffff)
    val white30 = Color(0x4dffffff)
    val white60 = Color(0x99ffffff)
    val white90 = Color(0xe6ffffff)
    val white100 = Color(0xffffffff)
    val black05 = Color(0x0d000000)
    val black10 = Color(0x1a000000)
    val black15 = Color(0x26000000)
    val black20 = Color(0x33000000)
    val black30 = Color(0x4d000000)
    val black40 = Color(0x66000000)
    val black60 = Color(0x99000000)
    val black70 = Color(0xB3000000)
    val black100 = Color.Black

  /**
   * Same value as gray10; RLDSBlack100 matches the black gradient bottom.
   */
  val RLDSWhite100 = Color(0xFFF1F4F7)
  val RLDSBlack100 = Color(0xFF272727)

  val RLDSpanelBlackGradientTop = Color(0xFF414141)
  val RLDSpanelBlackGradientBottom = Color(0xFF272727)

  val RLDSpanelWhiteGradientTop = Color(0xFFffffff)
  val RLDSpanelWhiteGradientBottom = Color(0xFFF2F2F2)

}
