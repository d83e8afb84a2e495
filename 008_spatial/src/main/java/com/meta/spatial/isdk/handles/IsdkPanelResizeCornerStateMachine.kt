package com.meta.spatial.isdk.handles

/**
 * State machine for resize corner handle interactions, managing the transitions between Unhovered,
 * Hovered, and Grabbed states.
 *
 * Target values per state:
 * - Unhovered: alpha=0.0 and thickness=0.004
 * - Hovered: alpha=0.55 and thickness=0.004
 * - Grabbed: alpha=1.0 and thickness=0.0033
 */
object IsdkPanelResizeCornerStateMachine {

  /**
   * Returns the appropriate transition actions for a state change. An alpha or thickness
   * animation is only created when the current value differs from the target value.
   */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: ResizeCornerTransitionContext,
  ): ResizeCornerTransitionActions {
    // No animation is produced even if the current values differ from this state's targets.
    if (oldState == newState) {
      return ResizeCornerTransitionActions(null, null)
    }

    val (targetAlpha, targetThickness) =
        getTargetValues(
            newState,
        )

    // Create alpha animation
    val alphaAnimation =
        if (context.currentAlpha != targetAlpha) {
          createAlphaAnimation(context, targetAlpha, oldState, newState)
        } else {
          null
        }

    // Create thickness animation
    val thicknessAnimation =
        if (context.currentThickness != targetThickness) {
          createThicknessAnimation(context, targetThickness, newState)
        } else {
          null
        }

    return ResizeCornerTransitionActions(alphaAnimation, thicknessAnimation)
  }

  /** Returns the target alpha and thickness values for a given state. */
  private fun getTargetValues(state: HandleInteractionState): Pair<Float, Float> {
    return when (state) {
      HandleInteractionState.Unhovered -> Pair(0f, 0.004f)
      HandleInteractionState.Hovered -> Pair(0.55f, 0.004f)
      HandleInteractionState.Grabbed -> Pair(1f, 0.0033f)
    }
  }

  /** Creates an alpha animation based on the state transition. */
  private fun createAlphaAnimation(
      context: ResizeCornerTransitionContext,
      targetAlpha: Float,
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {
    // Branch order matters. Every move into Unhovered, including Grabbed to Unhovered, takes 0.1s.
    // Unhovered to Grabbed falls through to 0.2s.
    val duration =
        when {
          // When going to unhovered make it fast
          newState == HandleInteractionState.Unhovered -> 0.1f
          // When going from unhovered to hover make it slower
          oldState == HandleInteractionState.Unhovered &&
              newState == HandleInteractionState.Hovered -> 0.2f
          // When moving from hovered to grab make the fade in faster
          oldState == HandleInteractionState.Hovered && newState == HandleInteractionState.Grabbed ->
              0.1f
          // When moving from grabbed to hovered make it fast
          oldState == HandleInteractionState.Grabbed && newState == HandleInteractionState.Hovered ->
              0.1f
          // In all other cases make it slower
          else -> 0.2f
        }
    // Starting from the current alpha lets an interrupted fade continue from where it was, with no
    // jump.
    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        fromValue = context.currentAlpha,
        toValue = targetAlpha,
        easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
    )
  }

  /** Creates a thickness animation based on the state transition. */
  private fun createThicknessAnimation(
      context: ResizeCornerTransitionContext,
      targetThickness: Float,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {
    // Both branches use 0.1s; only the easing differs between entering Grabbed and leaving it.
    val (duration, easingType) =
        if (newState == HandleInteractionState.Grabbed) {
          0.1f to PanelHandleEasingType.SMOOTH_IN
        } else {
          0.1f to PanelHandleEasingType.SMOOTH_OUT
        }
    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        fromValue = context.currentThickness,
        toValue = targetThickness,
        easingType = easingType,
    )
  }
}
