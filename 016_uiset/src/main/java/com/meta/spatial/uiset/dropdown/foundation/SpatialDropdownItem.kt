/*
 * Describes one dropdown entry made of optional composable slots and text, enabled by default,
 * with every other field null by default.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable

data class SpatialDropdownItem(
    val leading: (@Composable () -> Unit)? = null,
    val icon: (@Composable () -> Unit)? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val enabled: Boolean = true,
    val suffix: (@Composable () -> Unit)? = null,
)
