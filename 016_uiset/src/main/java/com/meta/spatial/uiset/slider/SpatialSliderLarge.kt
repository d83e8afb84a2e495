/*
 * Draws a large-style slider inside a helper wrapper that can add helper text or icons, passing
 * the slider settings through unchanged.
 */
package com.meta.spatial.uiset.slider

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.slider.foundation.SliderStyle
import com.meta.spatial.uiset.slider.foundation.SpatialSlider
import com.meta.spatial.uiset.slider.foundation.SpatialSliderHelperWrapper

@Composable
public fun SpatialSliderLarge(
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    value: Float = 0f,
    onValueChangedFinished: (() -> Unit)? = {},
    thumbIcon: @Composable (() -> Unit)? = null,
    helperText: Pair<String, String>? = null,
    helperIcons: Pair<@Composable () -> Unit, @Composable () -> Unit>? = null,
    isEnabled: Boolean = true
) {
    // The content lambda's modifier parameter shadows the caller's, so the slider gets whatever
    // modifier the wrapper passes in, while the caller's modifier goes to the wrapper; padding is
    // fixed at 8 dp.
    SpatialSliderHelperWrapper(
        modifier = modifier,
        content = { modifier ->
            SpatialSlider(
                value = value,
                onChanged = onChanged,
                modifier = modifier,
                isEnabled = isEnabled,
                onValueChangedFinished = onValueChangedFinished,
                style = SliderStyle.LARGE,
                thumbIcon = thumbIcon
            )
        },
        padding = 8.dp,
        helperText = helperText,
        helperIcons = helperIcons
    )
}
