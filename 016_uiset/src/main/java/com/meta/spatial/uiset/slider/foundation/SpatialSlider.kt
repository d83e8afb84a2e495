/*
 * Draws a 0..1 slider on a Canvas and turns pointer gestures on it into values. The slider takes
 * its colours from the theme, dimmed when disabled, and clamps the incoming value to a fill
 * fraction. The Canvas sits inside a BoxWithConstraints whose max width sizes the fill, and an
 * optional thumb icon is placed over the indicator in its own Box. Input runs in a pointerInput
 * gesture loop that maps each pointer x to a fraction of the width and calls the latest callbacks.
 * The wrapper arranges a slider between helper icons and above caption texts, giving it a weight
 * modifier so it takes the row's leftover width.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

/**
 * A slider over 0..1 drawn as a rounded track of [style]'s height, filled up to [value], with a
 * round touch indicator at the fill's end ([thumbIcon] sits on it in the LARGE style). A press or
 * drag on the track reports the position under the pointer through [onChanged], and the end of
 * the gesture calls [onValueChangedFinished].
 */
@Composable
internal fun SpatialSlider(
    value: Float,
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    style: SliderStyle,
    isEnabled: Boolean = true,
    onValueChangedFinished: (() -> Unit)? = null,
    thumbIcon: (@Composable () -> Unit)? = null,
) {
  val scheme = SpatialTheme.colorScheme
  // A disabled slider draws every colour at 35% of its alpha, and the indicator circle below uses
  // the same factor.
  val alpha = if (isEnabled) 1f else 0.35f
  val colors =
      SliderColors(
          iconColor = scheme.primaryButton.withAlphaMultiplier(alpha),
          activeTrackColor = scheme.primaryButton.withAlphaMultiplier(alpha),
          inactiveTrackColor = scheme.secondaryButton.withAlphaMultiplier(alpha),
      )
  // Clamping applies only to drawing and semantics, and the caller's value is left as is. For
  // example, 1.4 draws a full track and -0.2 an empty one.
  val fraction = value.coerceIn(0f, 1f)
  // The gesture loop below is keyed only on isEnabled, so it outlives new lambdas.
  // rememberUpdatedState lets it call the callbacks from the latest composition instead of those
  // it started with.
  val currentOnChanged by rememberUpdatedState(onChanged)
  val currentOnFinished by rememberUpdatedState(onValueChangedFinished)
  val trackHeight = style.trackHeight()
  val indicatorSize = style.touchIndicatorSize()

  BoxWithConstraints(
      modifier =
          modifier
              .fillMaxWidth()
              .height(trackHeight)
              .semantics { progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f) }
              .pointerInput(isEnabled) {
                // When isEnabled is false the block returns at once and no gesture is handled.
                // Because isEnabled is the key, toggling it restarts the block.
                if (!isEnabled) return@pointerInput
                awaitEachGesture {
                  val down = awaitFirstDown()
                  // A press alone already moves the value, as x over width, clamped. On a 300 px
                  // track a down at x = 75 gives 0.25 and one at x = -10 gives 0.
                  currentOnChanged((down.position.x / size.width).coerceIn(0f, 1f))
                  // drag follows only this pointer's id until drag returns. Each move is consumed
                  // so that enclosing pointer handlers see it as already handled.
                  drag(down.id) { change ->
                    change.consume()
                    currentOnChanged((change.position.x / size.width).coerceIn(0f, 1f))
                  }
                  // Finished is reported once per gesture, after drag returns, and only after at
                  // least one onChanged from the press.
                  currentOnFinished?.invoke()
                }
              },
      contentAlignment = Alignment.CenterStart,
  ) {
    // The fill always covers at least the track's height so its rounded end stays round; the
    // touch indicator sits centred in the fill's end cap.
    val filled = (maxWidth * fraction).coerceAtLeast(trackHeight)
    // The indicator's centre is half a track height back from the fill's end. With width 200 dp,
    // fraction 0.5 and height 24 dp, filled is 100 dp and the centre 88 dp. At fraction 0 the fill
    // is 24 dp and the centre 12 dp, so the indicator stays at the track's left end.
    val indicatorCenter = filled - trackHeight / 2
    Canvas(Modifier.matchParentSize()) {
      // A corner radius of half the height turns both ends of each rect into semicircles.
      val radius = CornerRadius(size.height / 2)
      // Draw order matters: the inactive track covers the whole canvas, the active fill is drawn
      // over it from the left edge, and the indicator goes on top of both.
      drawRoundRect(colors.trackColor(active = false), cornerRadius = radius)
      drawRoundRect(
          colors.trackColor(active = true),
          size = Size(filled.toPx(), size.height),
          cornerRadius = radius,
      )
      // The indicator uses primaryOpaqueButton rather than the track colours. Its diameter is the
      // style's touch indicator size, and it is centred vertically in the track.
      drawCircle(
          scheme.primaryOpaqueButton.withAlphaMultiplier(alpha),
          radius = indicatorSize.toPx() / 2,
          center = Offset(indicatorCenter.toPx(), size.height / 2),
      )
    }
    // The icon is laid out only when one is given and the style gives it a positive size, so a
    // style with a zero icon size ignores thumbIcon.
    if (thumbIcon != null && style.iconSize() > 0.dp) {
      // Shifting left by half the icon size puts the icon's centre on indicatorCenter. The
      // parent's CenterStart alignment centres it vertically.
      Box(
          Modifier.offset(x = indicatorCenter - style.iconSize() / 2).size(style.iconSize()),
          contentAlignment = Alignment.Center,
      ) {
        // Icons inside read LocalContentColor, so they get the dimmed or full icon colour without
        // it being passed to them.
        CompositionLocalProvider(LocalContentColor provides colors.iconColor()) { thumbIcon() }
      }
    }
  }
}

/**
 * Places the slider given by [content] between the optional [helperIcons] (start, end), spaced by
 * [padding], and shows the optional [helperText] pair (start, end) below it.
 */
@Composable
internal fun SpatialSliderHelperWrapper(
    modifier: Modifier,
    content: @Composable (Modifier) -> Unit,
    padding: Dp,
    helperText: Pair<String, String>?,
    helperIcons: Pair<(@Composable () -> Unit)?, (@Composable () -> Unit)?>?,
) {
  val contentColor = SpatialTheme.colorScheme.primaryAlphaBackground
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(padding)) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(padding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // The helper icons and the slider share one content colour, provided around all three.
      CompositionLocalProvider(LocalContentColor provides contentColor) {
        helperIcons?.first?.invoke()
        // weight(1f) exists only in RowScope, so the modifier is built here and handed to content.
        // The slider then takes whatever width the icons and spacing leave.
        content(Modifier.weight(1f))
        helperIcons?.second?.invoke()
      }
    }
    // Without helperText there is no second row, so the Column adds no spacing below the slider.
    if (helperText != null) {
      // SpaceBetween pins the first text to the start edge and the second to the end edge.
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        val style = SpatialTheme.typography.caption
        Text(helperText.first, color = SpatialTheme.colorScheme.secondaryAlphaBackground, style = style)
        Text(helperText.second, color = SpatialTheme.colorScheme.secondaryAlphaBackground, style = style)
      }
    }
  }
}
