package com.meta.spatial.uiset.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the spatial theme: dialog titles, labels, body text and helper text. */
@Immutable
public data class SpatialTypography(
    public val headline: TextStyle = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    public val body1: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium),
    public val body2: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    public val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * LocalTypography is a static compositionLocalOf of a [SpatialTypography]; `SpatialTheme` sets it
 * and `SpatialTheme.typography` reads it.
 */
public val LocalTypography: ProvidableCompositionLocal<SpatialTypography> = staticCompositionLocalOf {
  SpatialTypography()
}
