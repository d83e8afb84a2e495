/*
 * Tracks, per controller entity, a hover and press state plus the scene object handle it targets,
 * and turns each update's hit result and button bits into hover start/stop, click-down and click
 * calls on the scene. updateState is the only entry point. It reruns the transition table while a
 * transition changes state, so one update can pass through several states, e.g. PRESSED to FIRE to
 * IDLE_UP. Unseen controllers start lazily as IDLE_UP with handle 0.
 */
package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene

/**
 * State machine for input.
 * Internal group.
 *
 * @hide
 */
class InputStateMachine {
  /**
   * Receives the hover and click callbacks; while null, states still advance but no callbacks
   * fire.
   */
  var scene: Scene? = null

  /**
   * One entry per controller; the handle is the object the current hover or press is on, reset to
   * 0 when returning to IDLE_UP.
   */
  private val hitState_ = HashMap<Entity, InputInfo>()

  fun updateState(
      intersection: HitInfo?,
      controllerEntity: Entity,
      buttons: Int,
      changed: Int,
      selectButtonsMask: Int,
  ) {
    var setAgain = true
    val validButtons = selectButtonsMask and buttons
    val validChanged = selectButtonsMask and changed
    val press = 0 != validButtons
    // The infix and binds tighter than !=, so release means some select bit changed and is now up.
    // Example: mask 0b11, buttons 0b01, changed 0b10 gives press and release both true.
    val release = 0 != validChanged and validButtons.inv()

    // A state that comes round again ends the update, so a press and a release in the same update
    // (one select button held while another is let go) cannot switch IDLE_UP and IDLE_DOWN forever.
    val visited = mutableSetOf<HitState>()
    // The loop stops when a transition leaves the state unchanged or when a state is reached twice
    // in one update.
    while (setAgain && visited.add(getState(controllerEntity))) {
      setAgain = false
      // setAgain is needed because repeatedly changing state
      // based on other state is needed.
      // This goes away from the design of "all rules checked
      // in single pass". This is avoid adding a bunch more
      // states, of either transient landing states or
      // replicating the existing states into more states.

      when (getState(controllerEntity)) {
        HitState.IDLE_UP ->
            if (null != intersection) {
              scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)

              setAgain =
                  setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER)
            } else if (press) {
              setAgain = setState(controllerEntity, HitState.IDLE_DOWN)
            }
        HitState.IDLE_DOWN ->
            if (null != intersection) {
              scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)

              setAgain =
                  setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER_PRESSED)
            } else if (release) {
              setAgain = setState(controllerEntity, HitState.IDLE_UP)
            }
        HitState.HOVER ->
            if (null == intersection) {
              scene?.onHoverStop(hitState_.get(controllerEntity)!!.sceneObjectHandle, controllerEntity)

              // Clearing the handle here means later states start with no remembered target.
              setAgain = setState(controllerEntity, 0L, HitState.IDLE_UP)
            } else if (press) {
              setAgain = setState(controllerEntity, HitState.PRESSED)
              scene?.onClickDown(intersection, controllerEntity)
            } else if (intersection.sceneObjectHandle !=
                hitState_.get(controllerEntity)!!.sceneObjectHandle) {
              scene?.onHoverStop(hitState_.get(controllerEntity)!!.sceneObjectHandle, controllerEntity)

              scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
              setAgain =
                  setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER)
            }
        HitState.HOVER_PRESSED ->
            if (release) {
              // The press began off any object, so releasing here only returns to plain hover and
              // never clicks.
              setAgain = setState(controllerEntity, HitState.HOVER)
            } else if (null == intersection) {
              scene?.onHoverStop(hitState_.get(controllerEntity)!!.sceneObjectHandle, controllerEntity)

              setAgain = setState(controllerEntity, HitState.IDLE_DOWN)
            }
        HitState.PRESSED ->
            if (null == intersection) {
              scene?.onHoverStop(hitState_.get(controllerEntity)!!.sceneObjectHandle, controllerEntity)

              // The handle is kept so that coming back onto the same object resumes PRESSED.
              setAgain = setState(controllerEntity, HitState.HELD_OUTSIDE)
            } else if (release) {
              setAgain = setState(controllerEntity, HitState.FIRE)
            }
        HitState.HELD_OUTSIDE ->
            if (release) {
              // Releasing away from the object ends the press with no click.
              setAgain = setState(controllerEntity, 0L, HitState.IDLE_UP)
            } else if (null != intersection) {
              if (intersection.sceneObjectHandle ==
                  hitState_.get(controllerEntity)!!.sceneObjectHandle) {
                setAgain = setState(controllerEntity, HitState.PRESSED)
              }
            }
        HitState.FIRE -> {
          if (null != intersection) {
            // No press if release off object
            scene?.onClick(intersection, controllerEntity)
          }
          // Its result is discarded, so setAgain stays false and the loop ends in IDLE_UP.
          setState(controllerEntity, 0L, HitState.IDLE_UP)
        }
      }
    }
  }

  private fun getState(controllerEntity: Entity): HitState {
    val hitInfo =
        hitState_.getOrPut(controllerEntity) { InputInfo(0L, HitState.IDLE_UP) }
    return hitInfo.state
  }

  /**
   * The return value is true only on an actual state change; it feeds setAgain. The stored handle
   * is left as is.
   */
  private fun setState(controllerEntity: Entity, state: HitState): Boolean {
    val hitInfo =
        hitState_.getOrPut(controllerEntity) { InputInfo(0L, HitState.IDLE_UP) }
    val prior = hitInfo.state
    hitInfo.state = state
    return prior != state
  }

  /**
   * Like the two-argument overload, but also overwrites the stored handle.
   */
  private fun setState(
      controllerEntity: Entity,
      sceneObjectHandle: Long,
      state: HitState,
  ): Boolean {
    val hitInfo =
        hitState_.getOrPut(controllerEntity) { InputInfo(0L, HitState.IDLE_UP) }
    val prior = hitInfo.state
    hitInfo.state = state
    hitInfo.sceneObjectHandle = sceneObjectHandle
    return prior != state
  }
}
