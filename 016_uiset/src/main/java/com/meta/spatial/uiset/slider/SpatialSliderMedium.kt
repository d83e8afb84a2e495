/*
 * Builds a medium-style spatial slider by placing a SpatialSlider fixed to SliderStyle.MEDIUM
 * inside SpatialSliderHelperWrapper, which also receives the optional helper text and icons.
 */
package com.meta.spatial.uiset.slider

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.slider.foundation.SliderStyle
import com.meta.spatial.uiset.slider.foundation.SpatialSliderHelperWrapper
import com.meta.spatial.uiset.slider.foundation.SpatialSlider

/**
 * Medium-style slider; value is forwarded without clamping, and so is onValueChangedFinished.
 */
@Composable
public fun SpatialSliderMedium(
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    value: Float = 0f,
    onValueChangedFinished: () -> Unit = {},
    thumbIcon: (@Composable () -> Unit)? = null,
    helperText: Pair<String, String>? = null,
    helperIcons: Pair<@Composable (() -> Unit)?, @Composable (() -> Unit)?>? = null,
    isEnabled: Boolean = true,
) {
  // The caller's modifier goes to the wrapper, and the slider uses whatever modifier the wrapper
  // passes into the lambda. So the slider never gets the caller's modifier directly. The 8.dp,
  // helperText and helperIcons arguments are passed positionally, so their order must match the
  // wrapper's parameters.
  SpatialSliderHelperWrapper(
      modifier,
      { mod ->
        SpatialSlider(
            modifier = mod,
            value = value,
            onChanged = onChanged,
            isEnabled = isEnabled,
            onValueChangedFinished = onValueChangedFinished,
            style = SliderStyle.MEDIUM,
            thumbIcon = thumbIcon)
      },
      8.dp,
      helperText,
      helperIcons)
}
