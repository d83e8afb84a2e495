package com.meta.spatial.uiset.card.foundation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Lays out a card's content in a column inset by [contentPadding] on every side. */
@Composable
internal fun CardContent(
    contentPadding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
  Column(modifier = Modifier.padding(contentPadding), content = content)
}
