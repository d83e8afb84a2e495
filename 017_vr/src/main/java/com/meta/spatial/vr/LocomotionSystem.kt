/*
 * Drives VR locomotion each frame: arc-aimed teleport and 45-degree snap turns, triggered from
 * controller thumbstick buttons. execute evaluates the right hand and then the left, according to
 * locomotionControls. From the None state, evalHandState starts a move or a rotation; on later
 * frames it hands off to moveState or rotatingState. Both hands share one locomoteState, so only
 * one action runs at a time. Callers set per-hand flags through setControllerInputResult; a set
 * flag blocks starting a move, and optionally a rotation. Each execute clears every flag before
 * returning, so a flag only affects the next evaluation.
 */
package com.meta.spatial.vr

import android.graphics.Color
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkSystem
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform

/**
 * locomotionControls picks which hands execute evaluates. canCallbacksConsumeLeftRightInput
 * decides whether a hand's input flag also blocks rotation.
 */
class LocomotionSystem(
    val locomotionControls: LocomotionControls = LocomotionControls.Right,
    val canCallbacksConsumeLeftRightInput: Boolean = true // By default, input consumed by callbacks blocks locomotion rotation.
) : SystemBase() {
    /**
     * None allows a new action to start. Disabled makes evalHandState return false until
     * enableLocomotion(true) is called.
     */
    var locomoteState = LocomoteState.None
    /**
     * Created on the first valid hit while the button is held, and destroyed on release or when
     * locomotion is disabled. The loaded cursorMesh is kept and reused.
     */
    var cursor: SceneObject? = null
    var cursorMesh: SceneMesh? = null
    /**
     * The sound is loaded the first time a teleport actually happens.
     */
    val warpSound: Lazy<SceneAudioAsset> = lazy { SceneAudioAsset.loadLocalFile("data/common/audio/teleport.ogg") }
    /**
     * Keyed by hand entity; a missing entry reads as false.
     */
    private val controllerInputResultMap: MutableMap<Entity, Boolean> = mutableMapOf()

    /**
     * True while a move or rotation is in progress.
     */
    fun areControllersInUse(): Boolean = locomoteState != LocomoteState.None && locomoteState != LocomoteState.Disabled

    fun getControllerInputResult(entity: Entity): Boolean {
        return controllerInputResultMap[entity] ?: false
    }

    fun setControllerInputResult(entity: Entity, value: Boolean) {
        controllerInputResultMap[entity] = value
    }

    /**
     * The right hand goes first; if it handles input this frame, the left hand is not evaluated at
     * all.
     */
    override fun execute() {
        if ((locomotionControls == LocomotionControls.LeftAndRight || locomotionControls == LocomotionControls.Right) &&
            evalHandState(LocomotionControls.Right)
        ) {
            resetControllerInputResult()
            return
        }

        if ((locomotionControls == LocomotionControls.LeftAndRight || locomotionControls == LocomotionControls.Left) &&
            evalHandState(LocomotionControls.Left)
        ) {
            resetControllerInputResult()
            return
        }
        resetControllerInputResult()
    }

    private fun evalHandState(locoControlCheck: LocomotionControls): Boolean {
        // The body is recycled right after the hand entities are read from it.
        val body = systemManager.tryFindSystem<PlayerBodyAttachmentSystem>()?.tryGetLocalPlayerAvatarBody()
        val hand = if (locoControlCheck == LocomotionControls.Right) body?.rightHand else body?.leftHand
        body?.recycle()
        // There is nothing to do without a local avatar body or an assigned hand.
        if (hand == null || hand == Entity.nullEntity()) return false

        // When idle, a move takes priority over a rotation if both buttons are active on the same
        // frame.
        if (locomoteState == LocomoteState.None) {
            val controller = hand.getComponent<Controller>()
            val shouldMoveLeft = locoControlCheck == LocomotionControls.Left &&
                    controller.isPressed(ButtonBits.buttonThumbLU) && !getControllerInputResult(hand)
            val shouldMoveRight = locoControlCheck == LocomotionControls.Right &&
                    controller.isPressed(ButtonBits.buttonThumbRU) && !getControllerInputResult(hand)
            val shouldRotate = canRotate(hand) && isLeftRightButtonPressed(locoControlCheck, controller)
            controller.recycle()
            if (shouldMoveLeft) {
                setState(LocomoteState.MovingLeftHand)
                return true
            }
            if (shouldMoveRight) {
                setState(LocomoteState.MovingRightHand)
                return true
            }
            if (shouldRotate) {
                setState(LocomoteState.Rotating)
                return true
            }
            return false
        }

        // A move is continued only by the hand that started it. Evaluating the other hand falls
        // through and returns false.
        if ((locomoteState == LocomoteState.MovingRightHand && locoControlCheck == LocomotionControls.Right) ||
            (locomoteState == LocomoteState.MovingLeftHand && locoControlCheck == LocomotionControls.Left)
        ) {
            return moveState(hand)
        }

        // A rotation is continued by whichever hand is being evaluated.
        if (locomoteState == LocomoteState.Rotating) {
            return rotatingState(hand, locoControlCheck)
        }

        if (locomoteState == LocomoteState.Disabled) {
            return false
        }
        return false
    }

    /**
     * Rotation is not allowed when the hand's input has already been consumed and callbacks are
     * allowed to consume left/right input.
     */
    private fun canRotate(hand: Entity): Boolean {
        if (getControllerInputResult(hand) && canCallbacksConsumeLeftRightInput) {
            return false
        }
        return true
    }

    /**
     * The stick-right and stick-left bits of the checked hand are combined into one mask.
     */
    private fun isLeftRightButtonPressed(locoControlCheck: LocomotionControls, controller: Controller): Boolean {
        return (locoControlCheck == LocomotionControls.Right &&
                controller.isPressed(ButtonBits.buttonThumbRR or ButtonBits.buttonThumbRL)) ||
                (locoControlCheck == LocomotionControls.Left &&
                        controller.isPressed(ButtonBits.buttonThumbLR or ButtonBits.buttonThumbLL))
    }

    /**
     * Only true entries are rewritten, and entries are never removed, so every hand ever flagged
     * stays in the map.
     */
    private fun resetControllerInputResult() {
        for ((controller, inputResult) in controllerInputResultMap) {
            if (inputResult) {
                controllerInputResultMap[controller] = false
            }
        }
    }

    private fun setState(newState: LocomoteState) {
        locomoteState = newState
    }

    /**
     * The turn is applied when the stick is released, not when it is pressed. A left release gives
     * -45 yaw and a right release gives +45; left wins if both happen. For example, releasing
     * thumb-right on the right controller calls updateViewOrigin(0f, 45f) and returns to None. If
     * neither is released, the state stays Rotating and the method returns false.
     */
    private fun rotatingState(hand: Entity, consideredLocoControls: LocomotionControls): Boolean {
        val controller = hand.getComponent<Controller>()
        var deltaRotation = 0f
        val rotateLeft =
            (consideredLocoControls == LocomotionControls.Right &&
                    controller.isReleased(ButtonBits.buttonThumbRL)) ||
                    (consideredLocoControls == LocomotionControls.Left &&
                            controller.isReleased(ButtonBits.buttonThumbLL))
        val rotateRight =
            (consideredLocoControls == LocomotionControls.Right &&
                    controller.isReleased(ButtonBits.buttonThumbRR)) ||
                    (consideredLocoControls == LocomotionControls.Left &&
                            controller.isReleased(ButtonBits.buttonThumbLR))
        controller.recycle()
        if (rotateLeft) {
            deltaRotation = -45f
        } else if (rotateRight) {
            deltaRotation = 45f
        }

        if (deltaRotation != 0f) {
            getScene().updateViewOrigin(0f, deltaRotation)
            setState(LocomoteState.None)
            return true
        }
        return false
    }

    private fun moveState(hand: Entity): Boolean {
        val controller = hand.getComponent<Controller>()
        val controllerInUse = controller.isDown(ButtonBits.buttonThumbRU or ButtonBits.buttonThumbLU)
        val pose = hand.getComponent<Transform>()
        var hitResult: HitInfo? = null
        // This is the hand's position, since rotating a zero vector leaves it at zero.
        val near = pose.transform.q * Vector3(0f, 0f, 0f) + pose.transform.t
        // The launch vector points along the hand's local +z axis, scaled by kPointerVelocity.
        val forward = (pose.transform.q * Vector3(0f, 0f, kPointerVelocity))
        // This is about cos 45°. A normal of (0, 1, 0) passes, while (0.8, 0.6, 0) fails because
        // the surface is too steep.
        val FORTY_FIVE_DEGREES = 0.707f // slope for raycast hits
        val hitInfo = getScene().rayArcIntersect(
            near,
            forward,
            Vector3(0f, -9.8f, 0f),
            32,
            if (controllerInUse) Color.valueOf(0.9f, 0.9f, 1f, 0.9f) else Color.valueOf(0f, 0f, 0f, 0f)
        )
        // The run block lets a valid hit return early and skip the line that hides the cursor.
        run {
            val hitEntity = hitInfo?.entity
            if (hitInfo != null && hitEntity != null && hitEntity.hasComponent<SupportsLocomotion>()) {
                if (hitInfo.normal.y > FORTY_FIVE_DEGREES) {
                    if (controllerInUse) {
                        if (cursorMesh == null) {
                            cursorMesh = SceneMesh("data/common/locomotion_cursor.glb", "")
                        }
                        if (cursor == null) {
                            cursor = SceneObject(getScene(), cursorMesh!!, "cursor")
                        }
                        cursor?.setIsVisible(true)
                        cursor?.setPosition(
                            hitInfo.point.x,
                            hitInfo.point.y + 0.005f,
                            hitInfo.point.z
                        )
                    }
                    // A hit is remembered only if it is on an entity with SupportsLocomotion and
                    // the slope is acceptable, whether or not the button is held.
                    hitResult = hitInfo
                    return@run
                }
            }
            cursor?.setIsVisible(false)
        }

        // On release, the view jumps to the hit point only if this frame had a valid hit. The
        // cursor is destroyed and the state returns to None either way, and the method returns
        // true.
        val buttonReleased = controller.isReleased(ButtonBits.buttonThumbRU or ButtonBits.buttonThumbLU)
        controller.recycle()
        pose.recycle()

        if (buttonReleased) {
            hitResult?.let {
                getScene().playSound(warpSound.value, 0.5f)
                getScene().setViewOrigin(it.point.x, it.point.y, it.point.z)
            }
            cursor?.destroy()
            cursor = null
            setState(LocomoteState.None)
            return true
        }
        // While the button is held, this returns true, so execute skips the other hand.
        return controllerInUse
    }

    /**
     * Enabling resets the state to None even in the middle of an action. Disabling also removes
     * any visible cursor.
     */
    fun enableLocomotion(enabled: Boolean) {
        if (enabled) {
            setState(LocomoteState.None)
        } else {
            cursor?.destroy()
            cursor = null
            setState(LocomoteState.Disabled)
        }
    }

    companion object {
        private const val TAG = "LocomotionSystem"
        /**
         * Scales the forward launch vector of the teleport arc.
         */
        private const val kPointerVelocity = 7.5f
    }

    /**
     * This system runs before InputSystem and after IsdkSystem when those are present; neither is
     * required.
     */
    override fun getDependencies(): SystemDependencies? {
        return SystemDependencies(
            mustRunBefore = mutableSetOf(
                SystemDependencyConfig(
                    clazz = InputSystem::class,
                    isRequired = false
                ),
            ),
            mustRunAfter = mutableSetOf(
                SystemDependencyConfig(
                    clazz = IsdkSystem::class,
                    isRequired = false
                )
            )
        )
    }
}
