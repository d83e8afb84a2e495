/*
 * Turns panel-handle hover, select and release events into a controller vibration on the hand that
 * caused them. Each public method maps the input entity's AvatarAttachment type to a Hand. When
 * that entity is a left or right controller, it passes that event's amplitude, duration and
 * frequency constants to SpatialInterface.applyHapticFeedback. Any other input source, or a grab,
 * produces no feedback. The object keeps no state, so the methods can be called in any order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.toolkit.AvatarAttachment

/**
 * Utility to direct haptic feedback to the panel handle
 */
internal object IsdkPanelHandleHaptics {

  /**
   * Check if entity is the left controller
   *
   * @param controllerEntity the controller to validate
   * @return true if the controller is leftHand
   */
  private fun isLeftController(controllerEntity: Entity): Boolean {
    // A missing attachment gives a null type, which never equals the string, so the result is
    // false.
    val avatarAttachment = controllerEntity.tryGetComponent<AvatarAttachment>()
    return avatarAttachment?.type == "left_controller"
  }

  /**
   * Check if entity is the right controller
   *
   * @param controllerEntity the controller to validate
   * @return true if the controller is rightHand
   */
  private fun isRightController(controllerEntity: Entity): Boolean {
    val avatarAttachment = controllerEntity.tryGetComponent<AvatarAttachment>()
    return avatarAttachment?.type == "right_controller"
  }

  /**
   * Map controller entity to Hand enum
   *
   * @param inputSource the input source entity
   * @return corresponding Hand enum, or null if not a controller
   */
  private fun getHandFromController(inputSource: Entity): Hand? {
    // Left is tested before right, and each test fetches the component again; an entity that
    // matches neither type yields null.
    return when {
      isLeftController(inputSource) -> Hand.LEFT
      isRightController(inputSource) -> Hand.RIGHT
      else -> null
    }
  }

  /**
   * Plays the hover haptic feedback when hovering over a panel handle.
   */
  fun playHoverHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // A null hand means the input is not a controller, so the method returns without any haptic
    // call.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_HOVER_AMPLITUDE,
        HAPTIC_HOVER_DURATION_NS,
        HAPTIC_HOVER_FREQUENCY,
    )
  }

  /**
   * Plays a haptic feedback for when the panel is grabbed.
   */
  fun playGrabHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // Currently No-op - grab panel does not have haptics
  }

  /**
   * Plays the haptic feedback for when the panel is released.
   */
  fun playReleaseHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // Same controller-only guard as hover, so release feedback is skipped for non-controller
    // input.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_RELEASE_AMPLITUDE,
        HAPTIC_RELEASE_DURATION_NS,
        HAPTIC_RELEASE_FREQUENCY,
    )
  }

  /**
   * Plays the haptic feedback for when the panel is selected.
   */
  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // Select uses the strongest settings; non-controller input is ignored here as well.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_SELECT_AMPLITUDE,
        HAPTIC_SELECT_DURATION_NS,
        HAPTIC_SELECT_FREQUENCY,
    )
  }

  // HAPTIC FEEDBACK CONFIGURATION
  // ------------------------------------------------------------------------------------------
  private const val HAPTIC_HOVER_AMPLITUDE: Float = 0.1f
  /**
   * Durations are in nanoseconds, so 10_000_000 is a 10 ms pulse.
   */
  private const val HAPTIC_HOVER_DURATION_NS: Long = 10_000_000

  /**
   * Release is the weakest pulse, at 0.075 for 11 ms.
   */
  private const val HAPTIC_RELEASE_AMPLITUDE: Float = 0.075f
  private const val HAPTIC_RELEASE_DURATION_NS: Long = 11_000_000

  /**
   * 0.45 for 30 ms, several times stronger and longer than hover's 0.1 for 10 ms.
   */
  private const val HAPTIC_SELECT_AMPLITUDE: Float = 0.45f
  private const val HAPTIC_SELECT_DURATION_NS: Long = 30_000_000

  /**
   * All three events share the same frequency value of 200, so they differ only in amplitude and
   * duration.
   */
  private const val HAPTIC_HOVER_FREQUENCY = 200.0F
  private const val HAPTIC_RELEASE_FREQUENCY = 200.0F
  private const val HAPTIC_SELECT_FREQUENCY = 200.0F
}
