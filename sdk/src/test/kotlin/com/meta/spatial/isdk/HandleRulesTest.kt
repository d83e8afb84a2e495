/*
 * Unit-tests the pure helpers behind panel handles: resize math, handle geometry, the grab and
 * resize-corner state machines, and the evaluation and easing of animations. Each test calls these
 * objects directly with hand-built inputs and compares the outputs within small float tolerances,
 * so no scene, frame or native call is involved. The grab test shares one GrabbedInputSummary
 * across several calls and changes its grabbingSource between them, so the order of those calls
 * matters. Tests share no state with each other.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.MathUtils.Resize
import com.meta.spatial.isdk.handles.AudioAction
import com.meta.spatial.isdk.handles.EmittingInputSource
import com.meta.spatial.isdk.handles.GrabbedInputSummary
import com.meta.spatial.isdk.handles.GrabbedVisualState
import com.meta.spatial.isdk.handles.HandleInteractionState.Grabbed
import com.meta.spatial.isdk.handles.HandleInteractionState.Hovered
import com.meta.spatial.isdk.handles.HandleInteractionState.Unhovered
import com.meta.spatial.isdk.handles.HapticAction
import com.meta.spatial.isdk.handles.IsdkPanelHandleEasing
import com.meta.spatial.isdk.handles.IsdkPanelHandleGeometry
import com.meta.spatial.isdk.handles.IsdkPanelHandleGrabStateMachine
import com.meta.spatial.isdk.handles.IsdkPanelResizeCornerStateMachine
import com.meta.spatial.isdk.handles.PanelConfig
import com.meta.spatial.isdk.handles.PanelHandleAnimation
import com.meta.spatial.isdk.handles.PanelHandleEasingType
import com.meta.spatial.isdk.handles.ResizeCornerTransitionContext
import com.meta.spatial.isdk.handles.TransitionContext
import com.meta.spatial.isdk.handles.evaluateAnimation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandleRulesTest {
  /**
   * Compares each component with a 1e-5 tolerance, because results such as 2 + 0.1 are not exact
   * in float arithmetic.
   */
  private fun assertVec(x: Float, y: Float, v: Vector2) {
    assertEquals(x, v.x, 1e-5f)
    assertEquals(y, v.y, 1e-5f)
  }

  /**
   * Takes a nullable vector and unwraps it with !!, so a null result fails with a
   * NullPointerException instead of an assertion message.
   */
  private fun assertVec(x: Float, y: Float, z: Float, v: Vector3?) {
    assertEquals(x, v!!.x, 1e-5f)
    assertEquals(y, v.y, 1e-5f)
    assertEquals(z, v.z, 1e-5f)
  }

  @Test
  fun resizeDragBecomesClampedSmoothedDimensions() {
    val base = Vector2(2f, 1f)
    // With the unit factors passed here, the top-right corner adds the drag to the base (2 + 0.1 =
    // 2.1, 1 + 0.05 = 1.05), and the bottom-left corner subtracts it (1.9, 0.95).
    val drag = Vector3(0.1f, 0.05f, 0f)
    // Dragging the top-right corner out grows both axes; the bottom-left corner shrinks them.
    assertVec(2.1f, 1.05f, Resize.calculateTargetDimensions(drag, HandleSegmentType.RESIZE_CORNER_TOP_RIGHT, 1f, base, Vector3(1f), false))
    assertVec(1.9f, 0.95f, Resize.calculateTargetDimensions(drag, HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT, 1f, base, Vector3(1f), false))
    // Keeping the aspect ratio splits the summed offset 2:1.
    assertVec(2.1f, 1.05f, Resize.calculateTargetDimensions(Vector3(0.15f, 0f, 0f), HandleSegmentType.RESIZE_CORNER_TOP_RIGHT, 1f, base, Vector3(1f), true))

    // Width 5 is capped at the maximum of 3, and height 0.1 is raised to the minimum of 0.5; in
    // the next call the maximum (4, 2) caps 9 and 3.
    assertVec(3f, 0.5f, Resize.clampDimensionsToBounds(Vector2(5f, 0.1f), Vector2(0.5f), Vector2(3f), null, base))
    assertVec(4f, 2f, Resize.clampDimensionsToBounds(Vector2(9f, 3f), Vector2(0.5f), Vector2(4f, 2f), 2f, base))

    // Smoothing moves part of the way, at least a millimetre, and never past the target.
    val step = Resize.applySmoothingToDimensions(Vector2(1.2f, 1.0005f), Vector2(1f), 0.1f, 10f)
    assertVec(1.12642f, 1.0005f, step)
    // The per-axis ratios are 2.4/2 = 1.2 and 1/1 = 1.0; with the flag set, the expected uniform
    // 1.1 is their mean, and the 0.5 argument comes back as z.
    assertVec(1.1f, 1.1f, 0.5f, Resize.calculateScaleFromDimensions(Vector2(2.4f, 1f), base, 0.5f, true))
  }

  @Test
  fun rayProjectionMissesParallelAndBackwardRays() {
    // A direction of length 2 still lands exactly on the plane z = 4. A ray parallel to the plane
    // returns null, and so does a ray pointing away from it.
    assertVec(0f, 0f, 4f, Resize.projectRayOntoPlane(Vector3(0f), Vector3(0f, 0f, 2f), Vector3(0f, 0f, 4f), Vector3(0f, 0f, 1f)))
    assertNull(Resize.projectRayOntoPlane(Vector3(0f), Vector3(1f, 0f, 0f), Vector3(0f, 0f, 4f), Vector3(0f, 0f, 1f)))
    assertNull(Resize.projectRayOntoPlane(Vector3(0f), Vector3(0f, 0f, -1f), Vector3(0f, 0f, 4f), Vector3(0f, 0f, 1f)))
  }

  @Test
  fun handleGeometryFramesThePanel() {
    // The first Vector4 puts outsets of 0.1 and 0.3 on the horizontal sides: 1 + 0.4 = 1.4 wide,
    // with the centre at (0.3 − 0.1)/2 = 0.1. The 0.01 comes back as a z offset of −0.01.
    val config =
        PanelConfig(Vector4(0.1f, 0f, 0.3f, 0f), 0.01f, Vector4(1f), Vector2(1f), Vector2(1f, 1f), Vector2(0f, 0f), Vector3(1f))
    val geometry =
        IsdkPanelHandleGeometry.calculateGeometryForSegments(
            setOf(HandleSegmentType.FRONT_FACE_TOP, HandleSegmentType.FRONT_FACE_LEFT, HandleSegmentType.RESIZE_CORNER_TOP_RIGHT), config)

    // Uneven outsets widen the frame to 1.4 and shift it right by 0.1.
    val top = geometry.getValue(HandleSegmentType.FRONT_FACE_TOP)
    assertVec(1.4f, 0.0025f, top.size)
    assertVec(0.1f, 0.52125f, -0.01f, top.offset)
    // The left bar sits at 0.1 − 0.7 − 0.02125, the mirror of the top bar's 0.5 + 0.02125 above
    // the unpadded top edge.
    assertEquals(-0.62125f, geometry.getValue(HandleSegmentType.FRONT_FACE_LEFT).offset.x, 1e-5f)
    // The corner sits 0.015 inside the frame's right edge (0.1 + 0.7 = 0.8) and inside its top
    // edge (0.5).
    assertVec(0.785f, 0.485f, -0.01f, geometry.getValue(HandleSegmentType.RESIZE_CORNER_TOP_RIGHT).offset)
    assertTrue(IsdkPanelHandleGeometry.calculateGeometryForSegments(emptySet(), config).isEmpty())
  }

  @Test
  fun grabStateMachinePicksFocusAndPlansFeedback() {
    // The entities serve only as keys in emittingInputSources.
    val dm = DataModel(0L)
    val left = Entity(dm, 1L)
    val right = Entity(dm, 2L)
    val summary = GrabbedInputSummary()
    summary.emittingInputSources[left] = EmittingInputSource(Vector3(1f), degrabbed = true)
    summary.emittingInputSources[right] = EmittingInputSource(Vector3(2f), degrabbed = false)
    // An old highlight at (9, 9, 9) shows whether processInput keeps the previous position or
    // replaces it.
    val old = GrabbedVisualState(highlightPos = Vector3(9f))

    // Hover focus skips degrabbed sources; a grabbing source wins; with nothing left the highlight stays.
    val hover = IsdkPanelHandleGrabStateMachine.processInput(summary, old)
    // The left source is degrabbed, so hover focus falls to the right one.
    assertEquals(Hovered to right, hover.interactionState to hover.focusedInputSource)
    summary.grabbingSource = left
    // The summary is mutated here, so this call sees left as the grabber even though it is
    // degrabbed; the highlight moves to its position (1, 1, 1).
    assertEquals(Grabbed to Vector3(1f), IsdkPanelHandleGrabStateMachine.processInput(summary, old).let { it.interactionState to it.highlightPos })
    val none = IsdkPanelHandleGrabStateMachine.processInput(GrabbedInputSummary(), old)
    assertEquals(Unhovered to Vector3(9f), none.interactionState to none.highlightPos)

    // The expected preserved highlight (0, 2, 3) matches the position (1, 2, 3) minus the pose's
    // translation (1, 0, 0).
    val context = TransitionContext(1000L, 0.55f, 0.095f, Vector3(1f, 2f, 3f), Pose(Vector3(1f, 0f, 0f)), left, null)
    val grab = IsdkPanelHandleGrabStateMachine.getTransitionActions(Hovered, Grabbed, context, old)
    assertEquals(HapticAction.GRAB to AudioAction.GRAB, grab.hapticAction to grab.audioAction)
    // Grabbing fades alpha toward 1; releasing fades it toward 0.
    assertEquals(1f, grab.alphaAnimation!!.toValue)
    assertVec(0f, 2f, 3f, grab.preservedHighlightPos)
    val release = IsdkPanelHandleGrabStateMachine.getTransitionActions(Grabbed, Unhovered, context, old)
    assertEquals(HapticAction.RELEASE to 0f, release.hapticAction to release.alphaAnimation!!.toValue)
    // The same grabber keeps grabbing: nothing to do.
    val same = context.copy(oldFocusedInputSource = left)
    // The focus before and after is the same entity, so no grab haptic fires again.
    assertNull(IsdkPanelHandleGrabStateMachine.getTransitionActions(Grabbed, Grabbed, same, old).hapticAction)
  }

  @Test
  fun resizeCornerAnimatesOnlyWhatChanges() {
    // At rest the corner starts with alpha 0 and thickness 0.004.
    val rest = ResizeCornerTransitionContext(0L, currentAlpha = 0f, currentThickness = 0.004f)
    // Hover animates only alpha, to 0.55 over 0.2; thickness is unchanged, so its animation is
    // null.
    val hover = IsdkPanelResizeCornerStateMachine.getTransitionActions(Unhovered, Hovered, rest)
    assertEquals(0.55f to 0.2f, hover.alphaAnimation!!.toValue to hover.alphaAnimation!!.duration)
    assertNull(hover.thicknessAnimation)

    // Grabbing raises alpha to 1 and thins the corner from 0.004 to 0.0033.
    val grab = IsdkPanelResizeCornerStateMachine.getTransitionActions(Hovered, Grabbed, rest.copy(currentAlpha = 0.55f))
    assertEquals(1f, grab.alphaAnimation!!.toValue)
    assertEquals(0.0033f, grab.thicknessAnimation!!.toValue)
    assertNull(IsdkPanelResizeCornerStateMachine.getTransitionActions(Grabbed, Grabbed, rest).alphaAnimation)
  }

  @Test
  fun animationsWaitEaseAndFinish() {
    // The fade starts at 1000 ms, waits 0.5 s, then runs 2 s from 0 to 1.
    val fade = PanelHandleAnimation(1000L, 2f, 0f, 1f, PanelHandleEasingType.EASE_IN_OUT_CUBIC, delaySeconds = 0.5f)
    // At 1400 ms the fade is still within the 0.5 s delay, so it holds its start value.
    assertEquals(0f to false, fade.evaluate(1400L).let { it.currentValue to it.isComplete })
    // At 2500 ms, 1.5 s has passed; minus the delay that is 1.0 of 2 s, so t is 0.5, and
    // easeInOutCubic(0.5) is 0.5.
    assertEquals(0.5f, fade.evaluate(2500L).currentValue, 1e-5f)
    // Once finished, evaluateAnimation returns the target together with null, which drops the
    // animation; with no animation it returns the fallback value unchanged.
    assertEquals(1f to null, evaluateAnimation(fade, 0.3f, 4000L))
    assertEquals(0.3f to null, evaluateAnimation(null, 0.3f, 4000L))
    // At 3400 ms only 1.9 of the 2 s have run, so the fade is not yet complete.
    assertFalse(fade.evaluate(3400L).isComplete)

    // Each easing clamps its input: −1 gives 0, and 2 gives 1.
    for (ease in listOf(IsdkPanelHandleEasing::easeInOutCubic, IsdkPanelHandleEasing::smoothIn, IsdkPanelHandleEasing::smoothOut)) {
      assertEquals(0f, ease(-1f))
      assertEquals(1f, ease(0.999999f), 1e-4f)
      assertEquals(1f, ease(2f))
    }
    assertEquals(0.5f, IsdkPanelHandleEasing.easeInOutCubic(0.5f), 1e-6f)
  }
}
