package com.meta.spatial.uiset.dialog.foundation

import androidx.compose.runtime.Composable

/**
 * A single row in a choice list dialog.
 *
 * @param leading `@Composable` slot rendered at the start of the row.
 * @param title Main row text.
 * @param subtitle Secondary row text.
 * @param enabled Whether the row is enabled.
 */
data class SpatialChoiceListDialogItem(
    val leading: @Composable () -> Unit,
    val title: String,
    val subtitle: String,
    val enabled: Boolean = true,
)
