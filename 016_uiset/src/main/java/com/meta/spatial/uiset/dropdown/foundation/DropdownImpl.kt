/*
 * Draws a dropdown pill and its popup menu. DropdownImpl remembers two pieces of state: whether
 * the menu is open and which item is selected. Clicking the pill toggles the menu. The Popup then
 * lists the items, and clicking an enabled item stores it, closes the menu and calls
 * onItemSelected, in that order. Exactly one color set, filled or borderless, is fetched from the
 * variant, and both the pill and the items read from it. Chevron draws the arrow, turned by the
 * expanded state.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

/**
 * Shared body of the dropdowns: a pill that opens a menu of [items] below it. Picking an enabled
 * item closes the menu, shows the item as selected and reports it through [onItemSelected]. With
 * nothing selected, [DropdownInitialBehavior.ShowPlaceholder] shows [title] (or the first item's
 * title) and [DropdownInitialBehavior.ShowIcon] shows only [leading]. Filled variants take
 * [FilledDropdownDefaults] colors, borderless ones [BorderlessDropdownDefaults].
 */
@Composable
internal fun DropdownImpl(
    modifier: Modifier = Modifier,
    variant: DropdownPillVariant,
    leading: (@Composable () -> Unit)? = null,
    title: String? = null,
    subtitle: String? = null,
    initialBehavior: DropdownInitialBehavior,
    items: List<SpatialDropdownItem>,
    enabled: Boolean = true,
    initialSelectedItem: SpatialDropdownItem? = null,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    interactionSource: MutableInteractionSource,
    showChevron: Boolean = true,
    menuModifier: Modifier = Modifier,
    showDividers: Boolean = false,
) {
  // The open flag has no remember key, so it is kept across recompositions and resets only when
  // this composable leaves the composition.
  var expanded by remember { mutableStateOf(false) }
  // Keyed on initialSelectedItem: when the caller passes a different initial item, the local pick
  // is replaced by it. Passing the same value again keeps the user's pick.
  var selectedItem by remember(initialSelectedItem) { mutableStateOf(initialSelectedItem) }
  // Only the two Filled variants count as filled; every other variant uses the borderless colors.
  val filled = variant == DropdownPillVariant.Standard.Filled || variant == DropdownPillVariant.Icon.Filled
  // Exactly one of the two sets is non-null, which is what lets the `!!` fallbacks below succeed.
  val filledColors = if (filled) FilledDropdownDefaults.colors() else null
  val borderlessColors = if (filled) null else BorderlessDropdownDefaults.colors()
  // A disabled dropdown draws its pill colors with 0.35 instead of 1.
  val alpha = if (enabled) 1f else 0.35f
  val pillBackground =
      (filledColors?.pillBackgroundColor ?: borderlessColors!!.pillBackgroundColor).withAlphaMultiplier(alpha)
  val pillForeground =
      (filledColors?.pillForegroundColor ?: borderlessColors!!.pillForegroundColor).withAlphaMultiplier(alpha)
  // The `is` check treats every Icon subtype as icon-only.
  val iconOnly = variant is DropdownPillVariant.Icon

  // The Box hosts both the pill and the Popup, so the menu is placed relative to this Box.
  Box(modifier = modifier) {
    // Clip comes before background and clickable, so the fill and the ripple take the pill or
    // circle shape. The padding then insets the content inside the click area.
    Row(
        modifier =
            Modifier.heightIn(min = 40.dp)
                .clip(if (iconOnly) CircleShape else SpatialTheme.shapes.large)
                .background(pillBackground)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    role = Role.DropdownList,
                    onClick = { expanded = !expanded },
                )
                .padding(horizontal = if (iconOnly) 8.dp else 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      CompositionLocalProvider(LocalContentColor provides pillForeground) {
        // The delegated state is copied into a val so the null checks below can smart-cast it.
        val shown = selectedItem
        // Icon-only pills always take this branch and show the selected item's icon, or leading
        // when that icon is null. Other pills come here only when nothing is selected and
        // initialBehavior is ShowIcon.
        if (iconOnly || (shown == null && initialBehavior == DropdownInitialBehavior.ShowIcon)) {
          (shown?.icon ?: leading)?.invoke()
        } else {
          leading?.invoke()
          Column {
            if (subtitle != null) {
              // The subtitle uses 60% of the pill foreground's alpha; for example, alpha 1.0
              // becomes 0.6.
              Text(subtitle, color = pillForeground.copy(alpha = pillForeground.alpha * 0.6f), style = SpatialTheme.typography.caption)
            }
            // The text falls back from the selected item's title to the title argument and then to
            // the first item's title. With an empty list and no title, no text is drawn.
            val text = shown?.title ?: title ?: items.firstOrNull()?.title
            if (text != null) Text(text, color = pillForeground, style = SpatialTheme.typography.body1)
          }
        }
        if (showChevron) Chevron(color = pillForeground, open = expanded)
      }
    }
    // The Popup is composed only while expanded, so closing it removes the menu entirely.
    if (expanded) {
      // onDismissRequest resets expanded when the popup asks to be dismissed, for example after a
      // touch outside it.
      Popup(
          alignment = Alignment.TopStart,
          onDismissRequest = { expanded = false },
      ) {
        // menuModifier goes first, outside our padding. The 48dp top offset is a fixed distance
        // from the Box's top-left, not one measured from the pill's actual height.
        Column(
            modifier =
                menuModifier
                    .padding(top = 48.dp)
                    .width(240.dp)
                    .clip(SpatialTheme.shapes.medium)
                    .background(SpatialTheme.colorScheme.menu)
                    .padding(4.dp),
        ) {
          // A divider is drawn above every item except the first, so n items get n-1 lines.
          items.forEachIndexed { index, item ->
            if (showDividers && index > 0) {
              Box(
                  Modifier.fillMaxWidth()
                      .height(1.dp)
                      .background(SpatialTheme.colorScheme.secondaryAlphaBackground))
            }
            // Selection uses equals, so an item equal to the stored one is highlighted even if it
            // is a different instance.
            val selected = item == selectedItem
            // Disabled items draw their colors with 0.35 instead of 1.
            val itemAlpha = if (item.enabled) 1f else 0.35f
            val background =
                (filledColors?.itemBackgroundColor(selected) ?: borderlessColors!!.itemBackgroundColor(selected)).withAlphaMultiplier(itemAlpha)
            val foreground =
                (filledColors?.itemForegroundColor(selected) ?: borderlessColors!!.itemForegroundColor(selected)).withAlphaMultiplier(itemAlpha)
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(SpatialTheme.shapes.small)
                        .background(background)
                        .clickable(enabled = item.enabled) {
                          // The item is stored and the menu closed before the callback runs, so
                          // the callback already sees the menu closed.
                          selectedItem = item
                          expanded = false
                          onItemSelected(item)
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
              // The item's leading, icon and suffix slots read the item's foreground through
              // LocalContentColor.
              CompositionLocalProvider(LocalContentColor provides foreground) {
                item.leading?.invoke()
                item.icon?.invoke()
                // weight(1f) takes the free width, which pushes the suffix to the right edge.
                Column(Modifier.weight(1f)) {
                  item.title?.let { Text(it, color = foreground, style = SpatialTheme.typography.body1) }
                  item.subtitle?.let {
                    // The item subtitle uses 60% of the item foreground's alpha.
                    Text(it, color = foreground.copy(alpha = foreground.alpha * 0.6f), style = SpatialTheme.typography.caption)
                  }
                }
                item.suffix?.invoke()
              }
            }
          }
        }
      }
    }
  }
}

/** A small chevron pointing down, or up while the menu is [open]. */
@Composable
private fun Chevron(color: Color, open: Boolean) {
  // Rotating by 180 degrees about the canvas center turns the downward V into an upward one.
  Canvas(Modifier.size(12.dp).rotate(if (open) 180f else 0f)) {
    val stroke = 2.dp.toPx()
    val w = size.width
    val h = size.height
    // The two strokes meet at the center bottom. On the 12dp canvas, the points are (0, 3.6dp),
    // (6dp, 8.4dp) and (12dp, 3.6dp), drawn 2dp wide.
    drawLine(color, Offset(0f, h * 0.3f), Offset(w / 2, h * 0.7f), stroke)
    drawLine(color, Offset(w / 2, h * 0.7f), Offset(w, h * 0.3f), stroke)
  }
}
