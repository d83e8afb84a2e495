/*
 * Builds a panel with one of each UI-set control, wired to local state. Each control's state is
 * held in a remembered holder created outside SpatialTheme, and each control writes back through
 * its callback so recomposition redraws it. Only the click counter leaves the panel, through
 * onClick. The other callbacks are empty or only change local state.
 */
package com.meta.spatial.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.DestructiveButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.PrimaryIconButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.button.SecondaryCircleButton
import com.meta.spatial.uiset.card.SecondaryCard
import com.meta.spatial.uiset.control.CheckboxDefaults
import com.meta.spatial.uiset.control.SpatialRadioButton
import com.meta.spatial.uiset.control.SwitchDefaults
import com.meta.spatial.uiset.dialog.SpatialBasicDialog
import com.meta.spatial.uiset.dropdown.SpatialDropdown
import com.meta.spatial.uiset.dropdown.foundation.SpatialDropdownItem
import com.meta.spatial.uiset.slider.SpatialSliderMedium
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.theme.icons.SpatialIcons
import com.meta.spatial.uiset.theme.icons.regular.TenSecondsBackward
import com.meta.spatial.uiset.theme.icons.regular.TenSecondsForward
import com.meta.spatial.uiset.theme.icons.regular.ThirteenPlus

/**
 * The example's Compose panel: one of each UI-set control on the theme's panel background. The
 * first button, at the panel's top left, counts its clicks and reports each through [onClick].
 */
@Composable
fun ExamplePanel(onClick: (clicks: Int) -> Unit) {
  // The count survives recomposition only and starts again at 0 whenever this composable leaves
  // and re-enters composition.
  var clicks by remember { mutableIntStateOf(0) }
  // choice is shared by the two radio buttons: 0 selects the first and 1 the second, so picking
  // one clears the other.
  var choice by remember { mutableIntStateOf(0) }
  var checked by remember { mutableStateOf(true) }
  var switched by remember { mutableStateOf(false) }
  // This is the slider's value. Its callback stores each reported position, so the fill follows a
  // drag through this state.
  var volume by remember { mutableFloatStateOf(0.4f) }
  SpatialTheme {
    Column(
        Modifier.fillMaxSize().background(SpatialTheme.colorScheme.panel).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The counter is incremented before onClick, so the host receives the new count. After the
        // first tap it gets 1 and the label reads Clicked 1.
        PrimaryButton("Clicked $clicks", {
          clicks++
          onClick(clicks)
        })
        SecondaryButton("Secondary", {})
        BorderlessButton("Borderless", {})
        DestructiveButton("Delete", {})
      }
      Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        PrimaryIconButton({ Icon(SpatialIcons.Regular.TenSecondsBackward, "Back 10 s") }, {})
        SecondaryCircleButton({ Icon(SpatialIcons.Regular.TenSecondsForward, "Forward 10 s") }, {})
        Icon(SpatialIcons.Regular.ThirteenPlus, "13+", tint = SpatialTheme.colorScheme.primaryAlphaBackground)
        SpatialRadioButton(choice == 0, { choice = 0 })
        SpatialRadioButton(choice == 1, { choice = 1 })
        // The Material3 Checkbox and Switch take their colours from the UI set's CheckboxDefaults
        // and SwitchDefaults.
        Checkbox(checked, { checked = it }, colors = CheckboxDefaults.colors())
        Switch(switched, { switched = it }, colors = SwitchDefaults.colors())
      }
      SecondaryCard { Text("A card from the UI set") }
      // The slider reads volume and writes every new position back to it. The pair "Quiet" to
      // "Loud" is its helperText.
      SpatialSliderMedium({ volume = it }, value = volume, helperText = "Quiet" to "Loud")
      SpatialDropdown(
          listOf(SpatialDropdownItem(title = "Small"), SpatialDropdownItem(title = "Large")),
          {},
          title = "Size",
          subtitle = "Panel",
      )
      // The dialog is composed inline as part of the column with no state controlling it, and both
      // of its actions are empty.
      SpatialBasicDialog("Save changes?", "The scene was edited.", "Save", {}, "Discard", {})
    }
  }
}
