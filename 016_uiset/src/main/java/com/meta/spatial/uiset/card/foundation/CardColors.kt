/*
 * Holds the background, content and border colors that one card is drawn with, as an immutable
 * value.
 */
package com.meta.spatial.uiset.card.foundation

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class CardColors(
    val backgroundColor: Color,
    val contentColor: Color,
    val borderColor: Color,
)
