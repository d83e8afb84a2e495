/*
 * Turns per-frame input into a handle interaction state and the visual and feedback changes that
 * follow. processInput picks Grabbed, Hovered or Unhovered along with a highlight position and
 * focused input source. getTransitionActions takes the old and new states and only describes
 * animations, haptics and audio, without performing them. executeSideEffects must then receive
 * those actions to play haptics and sounds, the only step that touches the scene. The previous
 * GrabbedVisualState supplies the highlight position when a frame has none.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset

/**
 * State machine for the panel handle grab interaction.
 *
 * The interaction state determines the visual appearance of the handle (fade, expansion, etc.).
 * Transitions that are not handled explicitly result in a no-op.
 */
internal object IsdkPanelHandleGrabStateMachine {

  /**
   * Analyzes current input states to determine the new interaction state. A grab uses only the
   * grabbing input source; a hover uses the first input source that is not degrabbed.
   */
  fun processInput(
      summary: GrabbedInputSummary,
      oldState: GrabbedVisualState,
  ): InputResult {
    return when {
      // A grabbing source always wins over hovering ones. Its hoverPosition is used, falling back
      // to the previous highlight if the source is absent from the map or has no position.
      summary.grabbingSource != null -> {
        InputResult(
            HandleInteractionState.Grabbed,
            summary.emittingInputSources[summary.grabbingSource]?.hoverPosition
                ?: oldState.highlightPos, // Preserve if null
            summary.grabbingSource,
        )
      }
      else -> {
        // Hover focus goes to the first non-degrabbed source in the map's iteration order, so that
        // order decides between several hovering sources.
        val firstNonDegrabbedEntry =
            summary.emittingInputSources.entries.firstOrNull { !it.value.degrabbed }
        if (firstNonDegrabbedEntry != null) {
          InputResult(
              HandleInteractionState.Hovered,
              firstNonDegrabbedEntry.value.hoverPosition,
              firstNonDegrabbedEntry.key,
          )
        } else {
          // Unhovered also results when every source is degrabbed, not only when the map is empty.
          InputResult(
              HandleInteractionState.Unhovered,
              oldState.highlightPos,
              null, // Handle fade out easing in this frame, keep hoverPos but not inputSource
          )
        }
      }
    }
  }

  /** Gets the transition actions for state changes */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: TransitionContext,
      oldVisualState: GrabbedVisualState,
  ): TransitionActions {
    // Transitions are matched on the (old, new) pair. Same-state pairs other than Grabbed to
    // Grabbed fall through to a no-op built from oldVisualState.
    return when (oldState to newState) {
      // Only hoverStartTime is recorded, as context.currentTime; haptics and audio stay silent.
      HandleInteractionState.Unhovered to HandleInteractionState.Hovered -> {
        // No animation needed for hover transition
        TransitionActions(
            alphaAnimation = null,
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = context.currentTime,
            preservedHighlightPos = null,
        )
      }

      // Entering Grabbed from Hovered or Unhovered gives identical actions: alpha to 1 over 0.2,
      // radius to 0.12, grab haptic and sound, and the highlight stored in panel-local space.
      HandleInteractionState.Hovered to HandleInteractionState.Grabbed -> {
        TransitionActions(
            alphaAnimation = createFadeToGrabbedAnimation(context),
            radiusAnimation = createRadiusExpandAnimation(context),
            hapticAction = HapticAction.GRAB,
            audioAction = AudioAction.GRAB,
            hoverStartTime = null,
            preservedHighlightPos = calculatePreservedPosition(context),
        )
      }

      // Releasing while still hovering fades alpha to 0.55 and shrinks the radius to 0.095. The
      // release haptic goes to the source that was grabbing.
      HandleInteractionState.Grabbed to HandleInteractionState.Hovered -> {
        TransitionActions(
            alphaAnimation = createFadeToHoveredAnimation(context),
            radiusAnimation = createRadiusContractAnimation(context),
            hapticAction = HapticAction.RELEASE,
            audioAction = AudioAction.DROP,
            hoverStartTime = null,
            preservedHighlightPos = null,
        )
      }

      // The radius is left alone here because hovering never expands it.
      HandleInteractionState.Hovered to HandleInteractionState.Unhovered -> {
        TransitionActions(
            alphaAnimation = createFadeOutAnimation(context),
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = null,
            preservedHighlightPos = null,
        )
      }

      // Dropping straight to Unhovered fades alpha to 0 and contracts the radius, with the same
      // release feedback as Grabbed to Hovered.
      HandleInteractionState.Grabbed to HandleInteractionState.Unhovered -> {
        TransitionActions(
            alphaAnimation = createFadeOutAnimation(context),
            radiusAnimation = createRadiusContractAnimation(context),
            hapticAction = HapticAction.RELEASE,
            audioAction = AudioAction.DROP,
            hoverStartTime = null,
            preservedHighlightPos = null,
        )
      }

      HandleInteractionState.Unhovered to HandleInteractionState.Grabbed -> {
        TransitionActions(
            alphaAnimation = createFadeToGrabbedAnimation(context),
            radiusAnimation = createRadiusExpandAnimation(context),
            hapticAction = HapticAction.GRAB,
            audioAction = AudioAction.GRAB,
            hoverStartTime = null,
            preservedHighlightPos = calculatePreservedPosition(context),
        )
      }

      HandleInteractionState.Grabbed to HandleInteractionState.Grabbed -> {
        // A grab passed to a different input source replays grab feedback and recomputes the
        // preserved position but starts no new animation.
        if (context.focusedInputSource == context.oldFocusedInputSource) {
          TransitionActions.noOp(oldVisualState)
        } else {
          TransitionActions(
              alphaAnimation = null,
              radiusAnimation = null,
              hapticAction = HapticAction.GRAB,
              audioAction = AudioAction.GRAB,
              hoverStartTime = null,
              preservedHighlightPos = calculatePreservedPosition(context),
          )
        }
      }

      else -> TransitionActions.noOp(oldVisualState)
    }
  }

  // Animation factory methods

  private fun createFadeToGrabbedAnimation(context: TransitionContext) =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.2f,
          fromValue = context.currentAlpha,
          toValue = 1.0f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /**
   * Every animation starts from the current alpha or radius in the context, so a transition that
   * interrupts another continues from where it is instead of jumping.
   */
  private fun createFadeToHoveredAnimation(context: TransitionContext) =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentAlpha,
          toValue = 0.55f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  // only used for unhover for now
  private fun createFadeOutAnimation(context: TransitionContext) =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentAlpha,
          toValue = 0.0f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /**
   * Expand and contract both take 0.1 but use different easing, SMOOTH_IN toward 0.12 and
   * SMOOTH_OUT back to 0.095.
   */
  private fun createRadiusExpandAnimation(context: TransitionContext) =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentOuterRadius,
          toValue = 0.12f,
          easingType = PanelHandleEasingType.SMOOTH_IN,
      )

  private fun createRadiusContractAnimation(context: TransitionContext) =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          fromValue = context.currentOuterRadius,
          toValue = 0.095f,
          easingType = PanelHandleEasingType.SMOOTH_OUT,
      )

  /**
   * Returns null when there is no highlight; otherwise the highlight is mapped through the inverse
   * panel world transform into the panel's local frame.
   */
  private fun calculatePreservedPosition(context: TransitionContext): Vector3? {
    return context.highlightPos?.let { ipModelLocalSpace ->
      context.panelWorldTransform.inverse() * ipModelLocalSpace
    }
  }

  /**
   * Executes side effects for state transitions
   *
   * This method is the only method within the IsdkPanelHandleGrabStateMachine object that has side
   * effects. It should be the only place where side effects like haptics, audio feedback, and other
   * external actions are triggered. Other functions within this class should remain pure (no side
   * effects) to ensure predictable behavior and easier testing.
   */
  fun executeSideEffects(
      actions: TransitionActions,
      transitionContext: TransitionContext,
      scene: Scene,
      grabAudio: SceneAudioAsset,
      dropAudio: SceneAudioAsset,
  ) {
    // Execute haptic action
    actions.hapticAction?.let { hapticAction ->
      when (hapticAction) {
        // Grab and hover haptics target the newly focused source, and nothing plays if it is null.
        HapticAction.GRAB -> {
          transitionContext.focusedInputSource?.let { inputSource ->
            IsdkPanelHandleHaptics.playGrabHapticFeedback(scene.spatialInterface, inputSource)
          }
        }

        // Release haptics target the previously focused source, because after letting go the new
        // focus may be null or a different source.
        HapticAction.RELEASE -> {
          transitionContext.oldFocusedInputSource?.let { inputSource ->
            IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, inputSource)
          }
        }

        HapticAction.HOVER -> {
          transitionContext.focusedInputSource?.let { inputSource ->
            IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, inputSource)
          }
        }
      }
    }

    // Execute audio action
    actions.audioAction?.let { audioAction ->
      when (audioAction) {
        // Audio runs independently of haptics, so the grab or drop sound plays even when the
        // haptic was skipped for lack of a source.
        AudioAction.GRAB -> {
          scene.playSound(grabAudio)
        }

        AudioAction.DROP -> {
          scene.playSound(dropAudio)
        }
      }
    }
  }
}
