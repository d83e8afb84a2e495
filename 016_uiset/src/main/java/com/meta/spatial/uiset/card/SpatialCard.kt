package com.meta.spatial.uiset.card

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.meta.spatial.uiset.card.foundation.CardImpl
import com.meta.spatial.uiset.card.foundation.CardVariant
import com.meta.spatial.uiset.theme.SpatialShapeSizes

/**
 * Composable for primary cards with main styling
 *
 * @param modifier Modifier for customization
 * @param onClick Optional click handler
 * @param contentPadding Padding inside the card
 * @param content Content of the card
 */
@Composable
fun PrimaryCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // Only the variant differs among the three card functions; every other argument is passed
  // through unchanged, so a new parameter must be added to all three to keep them consistent.
  CardImpl(
      variant = CardVariant.Primary,
      modifier = modifier,
      onClick = onClick,
      contentPadding = contentPadding,
      content = content,
  )
}

/**
 * Composable for secondary cards with alternative styling
 *
 * @param modifier Modifier for customization
 * @param onClick Optional click handler
 * @param contentPadding Padding inside the card
 * @param content Content of the card
 */
@Composable
fun SecondaryCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // A null onClick is forwarded as is, so how a card without a handler behaves is decided in
  // CardImpl, not here.
  CardImpl(
      variant = CardVariant.Secondary,
      modifier = modifier,
      onClick = onClick,
      contentPadding = contentPadding,
      content = content,
  )
}

/**
 * Composable for outlined cards with outline styling
 *
 * @param modifier Modifier for customization
 * @param onClick Optional click handler
 * @param contentPadding Padding inside the card
 * @param content Content of the card
 */
@Composable
fun OutlinedCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The default padding matches the other two cards, so switching variant alone does not change
  // inner spacing.
  CardImpl(
      variant = CardVariant.Outlined,
      modifier = modifier,
      onClick = onClick,
      contentPadding = contentPadding,
      content = content,
  )
}
