/*
 * Renders a small-style slider with optional helper text or icons. The caller's modifier goes to
 * SpatialSliderHelperWrapper, which supplies the modifier for the inner SpatialSlider.
 */
package com.meta.spatial.uiset.slider

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.slider.foundation.SliderStyle
import com.meta.spatial.uiset.slider.foundation.SpatialSlider
import com.meta.spatial.uiset.slider.foundation.SpatialSliderHelperWrapper

/**
 * The slider does not hold the value itself: callers must feed each value from onChanged back
 * through value to move the thumb.
 */
@Composable
fun SpatialSliderSmall(
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    value: Float = 0f,
    onValueChangedFinished: () -> Unit = {},
    thumbIcon: (@Composable () -> Unit)? = null,
    helperText: Pair<String, String>? = null,
    helperIcons: Pair<@Composable () -> Unit, @Composable () -> Unit>? = null,
    isEnabled: Boolean = true,
) {
  // The arguments are positional, so the order of modifier, content lambda, 8.dp, helperText and
  // helperIcons must match the wrapper's parameters.
  SpatialSliderHelperWrapper(
      modifier,
      { sliderModifier ->
        SpatialSlider(
            onChanged = onChanged,
            modifier = sliderModifier,
            value = value,
            style = SliderStyle.SMALL,
            isEnabled = isEnabled,
            onValueChangedFinished = onValueChangedFinished,
            thumbIcon = thumbIcon,
        )
      },
      8.dp,
      helperText,
      helperIcons,
  )
}
