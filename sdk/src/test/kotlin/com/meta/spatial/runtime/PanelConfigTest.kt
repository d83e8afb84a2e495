package com.meta.spatial.runtime

import com.meta.spatial.runtime.panel.PanelConfigOptions2
import com.meta.spatial.runtime.panel.cylinder
import com.meta.spatial.runtime.panel.geometry
import com.meta.spatial.runtime.panel.layer
import com.meta.spatial.runtime.panel.layerConfig
import com.meta.spatial.runtime.panel.material
import com.meta.spatial.runtime.panel.quad
import com.meta.spatial.runtime.panel.resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PanelConfigTest {
  @Test
  fun innerOverridesOuterAndKeepsUnsetValues() {
    val config = PanelConfigOptions2.quad(width = 2f, height = 1f).quad(width = 4f)
    val quad = config.quad()!!
    assertEquals(4f, quad.width)
    assertEquals(1f, quad.height)
    // A later geometry replaces the earlier one.
    assertEquals(PanelShapeType.CYLINDER, config.cylinder(radius = 3f).geometry()!!.shapeType)
    // Width 4, height 1: the resolution follows the quad's height-to-width ratio.
    assertEquals(258, config.resolution()!!.heightInPx)
  }

  @Test
  fun nonHolePunchMaterialDisablesLayer() {
    val layered = PanelConfigOptions2.layer(zIndex = 3)
    assertEquals(3, layered.layerConfig()!!.zIndex)
    assertEquals(AlphaMode.HOLE_PUNCH, layered.material()!!.alphaMode)
    assertNull(layered.material(alphaMode = AlphaMode.OPAQUE).layerConfig())
    // A later layer or material call without unlit keeps an earlier unlit = false.
    assertFalse(PanelConfigOptions2.material(unlit = false).layer().material()!!.unlit)
  }

  @Test
  fun sizesPreferPixelsThenDpThenFraction() {
    assertEquals(500, PanelConfigOptions(layoutWidthInPx = 500, layoutWidthInDp = 100f).calcLayoutWidthInPx())
    // 100 dp at 288 dpi is 180 px.
    assertEquals(180, PanelConfigOptions(layoutWidthInDp = 100f).calcLayoutWidthInPx())
    // Half the 2064 px eye buffer, and the height follows the 0.75 m / 1 m shape.
    assertEquals(1032, PanelConfigOptions().calcLayoutWidthInPx())
    assertEquals(774, PanelConfigOptions().calcLayoutHeightInPx())
    val v2 = PanelConfigOptions2.resolution(widthInDp = 100f, dpi = 320).resolution()!!
    assertEquals(200, v2.widthInPx)
    assertEquals(150, v2.heightInPx)
  }
}
