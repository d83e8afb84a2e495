/*
 * Robolectric tests that render UI set composables off screen in a 400 by 400 ImageComposeScene at
 * density 1 and drive them with synthetic pointer events. show composes content inside
 * LocalContext and SpatialTheme and renders once. node finds a merged semantics node by exact
 * text. tap sends a press and a release at one point and then renders again, so callbacks and
 * recomposition have happened before the test asserts. pixel renders and samples a colour from the
 * bitmap. The scene field holds the scene that the After method closes.
 */
package com.meta.spatial.uiset

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.DestructiveButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.button.foundation.PrimaryButtonColors
import com.meta.spatial.uiset.button.foundation.PrimaryButtonDefaults
import com.meta.spatial.uiset.control.CheckboxDefaults
import com.meta.spatial.uiset.control.RadioButtonColors
import com.meta.spatial.uiset.control.RadioButtonDefaults
import com.meta.spatial.uiset.control.SwitchDefaults
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier
import com.meta.spatial.uiset.card.PrimaryCard
import com.meta.spatial.uiset.control.SpatialRadioButton
import com.meta.spatial.uiset.dialog.SpatialBasicDialog
import com.meta.spatial.uiset.dropdown.SpatialDropdown
import com.meta.spatial.uiset.dropdown.foundation.SpatialDropdownItem
import com.meta.spatial.uiset.slider.SpatialSliderMedium
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.theme.darkSpatialColorScheme
import com.meta.spatial.uiset.theme.icons.SpatialIcons
import com.meta.spatial.uiset.theme.icons.regular.TenSecondsForward
import com.meta.spatial.uiset.theme.lightSpatialColorScheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiSetTest {
  /**
   * Nullable so close works for a test that never showed anything.
   */
  private var scene: ImageComposeScene? = null

  /**
   * The elvis gives Unit when no scene exists, so the expression body always returns Unit.
   */
  @After fun close() = scene?.close() ?: Unit

  /** Composes [content] in a spatial theme at density 1, so dp equal px. */
  private fun show(scheme: SpatialColorScheme = darkSpatialColorScheme(), content: @Composable () -> Unit) {
    // Replacing the field does not close an earlier scene. A test that shows twice must close the
    // first scene itself.
    scene =
        ImageComposeScene(400, 400, Density(1f)) {
          // Supplies the Robolectric application as LocalContext for content that reads it.
          CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
            SpatialTheme(colorScheme = scheme) { content() }
          }
        }
    // The first render lays out the content and builds its semantics, which node and tap depend
    // on.
    scene!!.render()
  }

  /**
   * Merging folds a button's text into its clickable node, so tapping the found bounds hits the
   * control. first throws if no node has exactly this text, and with duplicates the first in
   * traversal order wins.
   */
  private fun node(text: String): SemanticsNode =
      scene!!.semanticsOwners
          .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
          .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

  private fun tap(at: Offset) {
    scene!!.sendPointerEvent(PointerEventType.Press, at)
    scene!!.sendPointerEvent(PointerEventType.Release, at)
    // Rendering after the release applies any state change the click made, for example an opened
    // dropdown menu.
    scene!!.render()
  }

  private fun tap(text: String) = tap(node(text).boundsInRoot.center)

  /**
   * Coordinates are truncated to whole pixels. Density 1 makes them the same as dp positions.
   */
  private fun pixel(at: Offset): Color =
      scene!!.render().toComposeImageBitmap().toPixelMap()[at.x.toInt(), at.y.toInt()]

  @Test
  fun buttonsOfEachRoleReachOnClickUnlessDisabled() {
    val clicks = mutableListOf<String>()
    show {
      Column {
        PrimaryButton("Primary", { clicks += "Primary" })
        SecondaryButton("Secondary", { clicks += "Secondary" })
        BorderlessButton("Borderless", { clicks += "Borderless" })
        DestructiveButton("Destructive", { clicks += "Destructive" })
        // The disabled button is tapped like the others and must not add to clicks.
        PrimaryButton("Off", { clicks += "Off" }, isEnabled = false)
      }
    }
    listOf("Primary", "Secondary", "Borderless", "Destructive", "Off").forEach { tap(it) }
    // The expected list follows tap order, which proves each role reached its own onClick exactly
    // once.
    assertEquals(listOf("Primary", "Secondary", "Borderless", "Destructive"), clicks)
  }

  @Test
  fun cardRadioAndDialogReact() {
    val events = mutableListOf<String>()
    show {
      Column {
        PrimaryCard(onClick = { events += "card" }) { Text("Card") }
        SpatialRadioButton(selected = false, onClick = { events += "radio" })
        SpatialBasicDialog("Title", "Text", "OK", { events += "ok" }, "Cancel", { events += "cancel" })
      }
    }
    tap("Card")
    // The radio has no text, so it is tapped 8 px from the left and 8 px below the card's bottom.
    // This relies on the Column placing it directly under the card.
    tap(Offset(8f, node("Card").boundsInRoot.bottom + 8f))
    // Cancel is tapped before OK, and the expected order checks that each dialog callback is wired
    // to its own button.
    tap("Cancel")
    tap("OK")
    assertEquals(listOf("card", "radio", "cancel", "ok"), events)
  }

  @Test
  fun sliderReportsPositionUnderPointerThenFinishes() {
    val values = mutableListOf<Float>()
    var finished = 0
    show {
      SpatialSliderMedium(
          onChanged = { values += it },
          modifier = Modifier.width(200.dp),
          value = 0.2f,
          onValueChangedFinished = { finished++ },
      )
    }
    // x = 150 over a 200 px track is 150 / 200 = 0.75, so the reported value follows the pointer
    // rather than the starting 0.2. y = 14 is a point on the slider's height.
    tap(Offset(150f, 14f))
    // single() also requires exactly one onChanged call for the tap.
    assertEquals(0.75f, values.single(), 0.01f)
    // The release must end the change with exactly one onValueChangedFinished.
    assertEquals(1, finished)
  }

  @Test
  fun dropdownOpensMenuAndReportsThePick() {
    val picked = mutableListOf<SpatialDropdownItem?>()
    val items = listOf(SpatialDropdownItem(title = "Apple"), SpatialDropdownItem(title = "Pear"))
    show { SpatialDropdown(items, { picked += it }, title = "Fruit") }
    // Opens the menu; tap renders again so the items exist as semantics nodes before Pear is
    // looked up.
    tap("Fruit")
    tap("Pear")
    // The callback must get the very item object that was picked, once.
    assertEquals(listOf(items[1]), picked)
    // The pill now shows the pick.
    assertTrue(node("Pear").boundsInRoot.top < 48f)
  }

  @Test
  fun disabledDropdownItemIsDrawnFaded() {
    val items = listOf(SpatialDropdownItem(title = "Apple"), SpatialDropdownItem(title = "Pear", enabled = false))
    show { SpatialDropdown(items, {}, title = "Fruit") }
    tap("Fruit")
    // One render after the menu opened, shared by both brightness reads.
    val pixels = scene!!.render().toComposeImageBitmap().toPixelMap()
    // Takes the highest red channel over every pixel in the node's bounds, a rough brightness for
    // the item's text row.
    fun brightest(text: String) =
        node(text).boundsInRoot.let { b ->
          (b.left.toInt() until b.right.toInt()).maxOf { x -> (b.top.toInt() until b.bottom.toInt()).maxOf { pixels[x, it].red } }
        }
    // The disabled item must peak below 60% of the enabled item's brightest red.
    assertTrue(brightest("Pear") < brightest("Apple") * 0.6f)
  }

  @Test
  fun iconLoadsFromVectorXml() {
    var icon: ImageVector? = null
    // The icon is read inside the composition, where the theme and LocalContext are in place.
    show { icon = SpatialIcons.Regular.TenSecondsForward }
    assertEquals(24.dp, icon!!.defaultWidth)
    // Both the 24 dp default size and the 24-unit viewport must come from the vector XML.
    assertEquals(24f, icon!!.viewportWidth)
  }

  @Test
  fun colorDefaultsFollowStateAndOverrides() {
    val scheme = darkSpatialColorScheme()
    lateinit var radio: List<Color>
    lateinit var radioOverride: RadioButtonColors
    lateinit var primaryOverride: PrimaryButtonColors
    lateinit var checkbox: CheckboxColors
    lateinit var switch: SwitchColors
    // The defaults are read inside the composition, where SpatialTheme provides the scheme passed
    // here. They are copied out for the asserts below.
    show(scheme) {
      val colors = RadioButtonDefaults.colors()
      // Four states in order: enabled selected, enabled unselected, disabled selected, and the
      // disabled dot.
      radio =
          listOf(
              colors.radioColor(enabled = true, selected = true).value,
              colors.radioColor(enabled = true, selected = false).value,
              colors.radioColor(enabled = false, selected = true).value,
              colors.dotColor(enabled = false, selected = true).value,
          )
      radioOverride = RadioButtonDefaults.colors(selectedColor = Color.Red)
      primaryOverride = PrimaryButtonDefaults.colors(backgroundColor = Color.Red)
      checkbox = CheckboxDefaults.colors()
      switch = SwitchDefaults.colors()
    }
    // Disabled colours are expected to be the scheme colour with its alpha multiplied by 0.35.
    val disabled = { c: Color -> c.withAlphaMultiplier(0.35f) }
    assertEquals(
        listOf(
            scheme.primaryButton,
            scheme.secondaryButton,
            disabled(scheme.primaryButton),
            disabled(scheme.controlButton)),
        radio)
    // A radio or button override keeps the other defaults.
    assertEquals(Color.Red to scheme.secondaryButton, radioOverride.selectedColor to radioOverride.unselectedColor)
    // Overriding only the background must leave the foreground at primaryOpaqueButton.
    assertEquals(scheme.primaryOpaqueButton, primaryOverride.foregroundColor)
    assertEquals(disabled(scheme.primaryButton), checkbox.disabledCheckedBoxColor)
    assertEquals(disabled(scheme.secondaryButton), switch.disabledUncheckedTrackColor)
    // The checked switch track uses the control background, not a button colour.
    assertEquals(scheme.secondaryControlBackground, switch.checkedTrackColor)
  }

  @Test
  fun themeSwitchChangesButtonColors() {
    // A point inside the button's fill near its left edge, away from the label text.
    val at = Offset(4f, 20f)
    show(darkSpatialColorScheme()) { PrimaryButton("Go", {}) }
    assertEquals(darkSpatialColorScheme().primaryButton, pixel(at))
    // Closed here because the next show replaces the field without closing the old scene.
    scene!!.close()
    show(lightSpatialColorScheme()) { PrimaryButton("Go", {}) }
    // The same point must now show the light scheme's primary button colour.
    assertEquals(lightSpatialColorScheme().primaryButton, pixel(at))
  }
}
