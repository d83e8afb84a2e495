/*
 * Drives the interaction SDK end to end through a VrTestApp with VRFeature registered, advancing
 * it with app.frames. ShadowIsdkSystemNativeApi stands in for the native side: tests push
 * PointerEvents into pendingEvents and set decoratorValues, and the next frame consumes them. The
 * tests check four things: toolkit components gain Isdk twins, events reach both the observers and
 * the input listener in order, dragging a resize corner scales a panel, and a grab pauses
 * Followable. The app is closed after every test.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.stubs.engine.ShadowIsdkSystemNativeApi
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.Material
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.vr.VRFeature
import com.meta.spatial.vr.VrTestActivity
import com.meta.spatial.vr.VrTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IsdkInputTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own app; tearDown closes it.
   */
  private val app = VrTestApp { listOf(VRFeature(it)) }

  @After fun tearDown() = app.close()

  @Test
  fun pointerEventsReachObserversAndTheHitObjectsListener() {
    val box = Entity.create(Mesh(Box.URI), Box(Vector3(-0.5f), Vector3(0.5f)), Material(), Transform(), Grabbable())
    val hand = Entity.create(Controller(isActive = true), Transform())
    // Two frames run before the Isdk twins are checked. The box spans −0.5 to 0.5, hence a
    // collider size of 1.
    app.frames(2)
    // The toolkit components got their interaction-SDK twins.
    assertEquals(Vector3(1f), box.getComponent<IsdkBoxCollider>().size)
    assertTrue(box.hasComponent<IsdkGrabbable>())

    val seen = mutableListOf<Int>()
    app.system<IsdkSystem>().registerObserver { seen += it.type }
    val delivered = mutableListOf<Int>()
    app.system<IsdkInputListenerSystem>()
        .setInputListener(
            object : InputListener {
              override fun onPointerEvent(receiver: SceneObject, hitInfo: HitInfo, type: Int, sourceOfInput: Entity, scrollInfo: Vector2, semanticType: Int) {
                delivered += type
              }
            })
    // Both injected events carry this same hit on the box.
    val hit = HitInfo(box, 0L, 0, 0, 1f, Vector3(0f, 0f, 0.5f), Vector3(0f, 0f, 1f), Vector2())
    ShadowIsdkSystemNativeApi.pendingEvents +=
        listOf(
            PointerEvent(hand, PointerEventType.Hover.id, hit),
            PointerEvent(hand, PointerEventType.Select.id, hit, semanticType = SemanticType.Grab.id))
    // A single frame drains pendingEvents; both lists expect Hover and then Select, in the order
    // they were queued.
    app.frames(1)

    val expected = listOf(PointerEventType.Hover.id, PointerEventType.Select.id)
    assertEquals(expected, seen)
    assertEquals(expected, delivered)
  }

  @Test
  fun draggingAResizeCornerGrowsThePanel() {
    val panel =
        Entity.create(Panel(VrTestActivity.PANEL), Transform(Pose(Vector3(0f, 0f, 2f))), IsdkPanelResize(preserveAspectRatio = false))
    val hand = Entity.create(Controller(isActive = true, type = ControllerType.HAND), Transform(Pose(Vector3(0.5f, 0.5f, 0f))))
    app.frames(2)
    // The value is keyed by eventId 7 and the decorator id, and it tags the Select below as a hit
    // on the top-right corner. It must be set before that event is consumed.
    ShadowIsdkSystemNativeApi.decoratorValues[7 to ShadowIsdkSystemNativeApi.decoratorId("panelSegmentType")] =
        HandleSegmentType.RESIZE_CORNER_TOP_RIGHT.ordinal.toLong()
    val corner = HitInfo(panel, 0L, 0, 0, 2f, Vector3(0.5f, 0.5f, 2f), Vector3(0f, 0f, 1f), Vector2())
    ShadowIsdkSystemNativeApi.pendingEvents += PointerEvent(hand, PointerEventType.Select.id, corner, eventId = 7)
    app.frames(1)
    assertEquals(ResizeCornerState.TOP_RIGHT, panel.getComponent<IsdkPanelResize>().activeResizeCorner)

    // The hand's ray now meets the panel plane 0.2 right of and 0.1 above where the drag began.
    hand.setComponent(Transform(Pose(Vector3(0.7f, 0.6f, 0f))))
    // Forty frames give the smoothed resize time to move; the test asserts only growth, not exact
    // sizes.
    app.frames(40)
    val scale = panel.getComponent<Scale>().scale
    assertTrue(scale.x > 1f && scale.y > 1f)

    // An Unselect with the same eventId ends the drag and clears the active corner.
    ShadowIsdkSystemNativeApi.pendingEvents += PointerEvent(hand, PointerEventType.Unselect.id, corner, eventId = 7)
    app.frames(1)
    assertEquals(ResizeCornerState.NONE, panel.getComponent<IsdkPanelResize>().activeResizeCorner)
  }

  @Test
  fun followingPausesWhileGrabbed() {
    val head = Entity.create(Transform(Pose(Vector3(0f, 1.5f, 0f))))
    val panel = Entity.create(Grabbable(), Followable(target = head, active = true), Transform())
    app.frames(2)

    // The native side reports the grab by writing the grab state.
    panel.setComponent(panel.getComponent<IsdkGrabbable>().apply { grabState = IsdkGrabState.Grabbed })
    app.frames(2)
    assertFalse(panel.getComponent<Followable>().active)

    panel.setComponent(panel.getComponent<IsdkGrabbable>().apply { grabState = IsdkGrabState.NotGrabbed })
    app.frames(2)
    assertTrue(panel.getComponent<Followable>().active)
  }
}
