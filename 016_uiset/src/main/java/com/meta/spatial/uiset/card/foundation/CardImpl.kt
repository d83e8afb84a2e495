/*
 * Builds a card for a given variant by choosing colors, shadow elevation and border width, then
 * chaining size, interaction, shadow, border and clip modifiers in that order. When onClick is
 * set, one interaction source connects hover fading, press scaling and clicks. A Surface paints
 * the variant background and provides the content color to the content.
 */
package com.meta.spatial.uiset.card.foundation

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.SpatialShapeSizes
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * Core implementation for all Card variants
 *
 * @param variant Card variant (Primary, Secondary, Outlined)
 * @param modifier Modifier for the card container
 * @param onClick Optional click handler
 * @param contentPadding Design system padding value
 * @param content Card content
 */
@Composable
internal fun CardImpl(
    variant: CardVariant,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The chosen color set supplies the background, the content color and, for Outlined, the border
  // color.
  val colors =
      when (variant) {
        CardVariant.Primary -> CardDefaults.primaryCardColors()
        CardVariant.Secondary -> CardDefaults.secondaryCardColors()
        CardVariant.Outlined -> CardDefaults.outlinedCardColors()
      }

  // Only Primary gets a shadow; the 0.dp values make the shadow step below a no-op.
  val elevation =
      when (variant) {
        CardVariant.Primary -> SpatialShapeSizes.xSmall
        CardVariant.Secondary -> 0.dp
        CardVariant.Outlined -> 0.dp
      }

  // Only Outlined gets a 1.dp border; for other variants the border step is skipped.
  val borderWidth = if (variant == CardVariant.Outlined) 1.dp else 0.dp

  // This theme shape is reused for the shadow, border and clip, so all three follow the same
  // rounded outline.
  val cornerRadius = LocalShapes.current.medium

  // Adding modifier provided in the api
  val finalModifier =
      modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .let { base ->
          if (onClick != null) {
            // One source is shared by hoverable, scaleOnPressed and clickable, so hover state
            // drives the alpha and press events drive the scale.
            val interactionSource = remember { MutableInteractionSource() }
            val isTracking by interactionSource.collectIsHoveredAsState()

            // Hovering drops alpha from 1 to 0.8, and indication is null, so there is no ripple.
            base
                .semantics(properties = { role = Role.Button })
                .graphicsLayer { alpha = if (isTracking) 0.8f else 1f }
                .hoverable(interactionSource)
                .scaleOnPressed(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
          } else {
            // Without onClick the card gets no button role and no hover, press or click handling.
            base
          }
        }
        .let { base ->
          if (elevation > 0.dp) base.shadow(elevation, cornerRadius) else base
        }
        .let { base ->
          if (borderWidth > 0.dp)
              base.border(width = borderWidth, color = colors.borderColor, shape = cornerRadius)
          else base
        }
        .clip(cornerRadius)

  // Surface draws the variant background inside the clipped modifier chain.
  Surface(
      modifier = finalModifier,
      color = colors.backgroundColor,
  ) {
    // Content that reads LocalContentColor, such as text or icons, defaults to the variant's
    // content color.
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
      CardContent(
          contentPadding = contentPadding,
          content = content,
      )
    }
  }
}
