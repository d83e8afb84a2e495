/*
 * Turns controller ray hits on a panel into Android MotionEvents and dispatches them to the
 * panel's display. onInput runs once per hit. It settles which entity owns hover and which holds
 * the click lock, injects scroll events from thumbstick direction bits, and sends one DOWN, UP,
 * MOVE or HOVER_MOVE event. stopInput ends one entity's interaction at its last recorded position
 * and then drops its state. Three fields are shared across calls: lastMotionInfo_ holds per-entity
 * history, lockedInputEntity_ holds the entity with an active press, and hoveringEntity_ holds the
 * entity whose events the panel receives. Both ownership fields are released only by stopInput, by
 * a release in onInput, or by another entity pressing while unlocked.
 */
package com.meta.spatial.runtime

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.isSpatialSimPlatform
import kotlin.math.abs

/**
 * clickButtons is a bit mask that picks which bits of changedIn and buttonState count as a click.
 * Thumb-direction bits are read from the unmasked buttonState and drive scrolling only.
 */
internal class PanelInputListener(
    private val ctx: SpatialContext,
    private val clickButtons: Int,
    private val scene_: Scene,
) : InputListener {
  companion object {
    private val logger =
        SpatialLogger.scoped(
            SpatialLogger.Category.INPUT,
            "PanelInputListener",
        )

    /**
     * When true (default), sends an explicit HOVER_ENTER event on button press when a new hover
     * owner acquires hover via onInput().
     *
     * Set to false to disable this behavior.
     */
    @JvmStatic @Volatile var synthesizeHoverEnterOnPress: Boolean = true
  }

  /**
   * Holds each entity's last pixel position, pressed flag and downTime. It is written at the end
   * of every onInput call that finds a display, read by stopInput and sendHoverExitForController,
   * and pruned only by stopInput.
   */
  private val lastMotionInfo_: HashMap<Entity, LastMotionInfo> = HashMap()
  /**
   * Holds the entity whose button is held. While it is set, no other entity can take hover or get
   * events dispatched.
   */
  private var lockedInputEntity_: Entity? = null
  /**
   * Holds the single entity whose events reach the panel. It can differ from lockedInputEntity_
   * only while the lock is null.
   */
  private var hoveringEntity_: Entity? = null

  /**
   * Each held thumb direction yields a scroll delta of plus or minus 0.1 on every onInput call.
   */
  private val SCROLL_MULTIPLIER: Float = 0.1f

  private fun injectScrollEvent(
      panelDisplay: PanelDisplay,
      now: Long,
      x: Float,
      y: Float,
      hscroll: Float,
      vscroll: Float,
      id: Int,
  ) {
    // Builds a single-pointer scroll event. The pointer id is fixed at 0, and the entity id goes
    // into the deviceId slot, as obtainMotionEvent does.
    val scrollEvent =
        MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_SCROLL,
            1,
            arrayOf(MotionEvent.PointerProperties().apply { this.id = 0 }),
            arrayOf(
                MotionEvent.PointerCoords().apply {
                  this.x = x
                  this.y = y
                  this.setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll)
                  this.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll)
                }
            ),
            0,
            0,
            1.0f,
            1.0f,
            id,
            0,
            InputDevice.SOURCE_CLASS_POINTER,
            0,
        )
    panelDisplay.dispatchEvent(scrollEvent, isTrueSource = true)
    scrollEvent.recycle()
  }

  private fun getPanelDisplay(sceneObject: SceneObject?): PanelDisplay? {
    // The cast expects a PanelSceneObject, so the nullable result can only come from display().
    return (sceneObject as PanelSceneObject).display()
  }

  /**
   * Sends a HOVER_EXIT for a controller entity when it's being evicted from hover tracking.
   *
   * This handles the case where a new hover owner claims focus in onInput() while there's an
   * existing hover owner.
   */
  private fun sendHoverExitForController(
      panelDisplay: PanelDisplay,
      controller: Entity,
  ) {
    // Without a recorded entry there is no position or downTime to end the hover with, so nothing
    // is sent.
    val info = lastMotionInfo_[controller] ?: return

    // Only send exit if the controller isn't pressed (pressed = active click, no hover state)
    if (info.pressed) return

    val now = SystemClock.uptimeMillis()
    // Both events reuse the stored downTime and share one timestamp. The -1 coordinates lie
    // outside the panel's 0..width and 0..height pixel range.
    val hoverMove =
        obtainMotionEvent(
            info.downTime,
            now,
            MotionEvent.ACTION_HOVER_MOVE,
            -1f,
            -1f,
            controller.id.toInt(),
        )
    hoverMove.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(hoverMove, isTrueSource = true)
    hoverMove.recycle()

    // Move the pointer off the panel first, then end the hover.
    val hoverExit =
        obtainMotionEvent(
            info.downTime,
            now,
            MotionEvent.ACTION_HOVER_EXIT,
            -1f,
            -1f,
            controller.id.toInt(),
        )
    hoverExit.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(hoverExit, isTrueSource = true)
    hoverExit.recycle()
    logger.debugWithContext {
      "Sent HOVER_EXIT for evicted controller" to
          mapOf(
              "entityId" to controller.id,
          )
    }
  }

  /**
   * Every caller must recycle the returned event. sourceOfInput goes into deviceId on both paths,
   * so each controller entity looks like a separate device. The simulator path uses the
   * pointer-array overload because only that overload can set flags.
   */
  fun obtainMotionEvent(
      downTime: Long,
      eventTime: Long,
      action: Int,
      locX: Float,
      locY: Float,
      sourceOfInput: Int,
  ): MotionEvent {
    val event =
        if (isSpatialSimPlatform()) {
          val pointerProperties =
              MotionEvent.PointerProperties().apply {
                this.id = 0 // Primary pointer
              }

          val pointerCoords =
              MotionEvent.PointerCoords().apply {
                this.x = locX
                this.y = locY
                this.pressure = 1.0f
                this.size = 1.0f
              }

          // Check if the "focus key" is pressed (Spatial Simulator-specific)
          val isFocusKeyPressed =
              try {
                // The system property is read through reflection. Any failure, such as a missing
                // class or method, counts as not pressed, so the flag 64 is then set.
                val systemProperties = Class.forName("android.os.SystemProperties")
                val getMethod =
                    systemProperties.getMethod("get", String::class.java, String::class.java)
                getMethod.invoke(null, "debug.meta.spatialsim.focus_key_pressed", "0") == "1"
              } catch (e: Exception) {
                false
              }

          // Without the focus key, mark the event as not changing focus (0x40).
          val flags = if (isFocusKeyPressed) 0 else 64

          MotionEvent.obtain(
              downTime,
              eventTime,
              action,
              1,
              arrayOf<MotionEvent.PointerProperties>(pointerProperties),
              arrayOf<MotionEvent.PointerCoords>(pointerCoords),
              0,
              0,
              1.0f,
              1.0f,
              sourceOfInput,
              0,
              InputDevice.SOURCE_CLASS_POINTER,
              flags,
          )
        } else {
          MotionEvent.obtain(
              downTime,
              eventTime,
              action,
              locX,
              locY,
              1.0f, // pressure
              1.0f, // size
              0, // metaState
              1.0f, // xPrecision
              1.0f, // yPrecision
              sourceOfInput, // deviceId,
              0, // edgeFlags
          )
        }
    return event
  }

  override fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // Masking drops non-click bits. Example: with clickButtons 0b0011 and buttonState 0b0101,
    // clicked is 0b0001, so anyButtonDown is true while bit 2 is ignored.
    val changed = changedIn and clickButtons
    val clicked = buttonState and clickButtons
    val anyButtonChanged = changed != 0
    val anyButtonDown = clicked != 0
    val panelDisplay = getPanelDisplay(receiver) ?: return false
    // Texture coordinates are scaled to pixels. Example: a hit at (0.5, 0.25) on a 1000x800 panel
    // gives (500, 200).
    val locX = hitInfo.textureCoordinate.x * panelDisplay.widthInPx
    val locY = hitInfo.textureCoordinate.y * panelDisplay.heightInPx
    val now = SystemClock.uptimeMillis()

    // Later checks override earlier ones. If up and down bits are both set, Y ends at -1. If left
    // and right are both set, X ends at 1.
    var directionalThumbX = 0f
    var directionalThumbY = 0f
    if (buttonState and (ButtonBits.buttonThumbLU or ButtonBits.buttonThumbRU) != 0) {
      directionalThumbY = 1f
    }
    if (buttonState and (ButtonBits.buttonThumbLD or ButtonBits.buttonThumbRD) != 0) {
      directionalThumbY = -1f
    }
    if (buttonState and (ButtonBits.buttonThumbLL or ButtonBits.buttonThumbRL) != 0) {
      directionalThumbX = -1f
    }
    if (buttonState and (ButtonBits.buttonThumbLR or ButtonBits.buttonThumbRR) != 0) {
      directionalThumbX = 1f
    }

    // First, determine who owns hover. We track hover ownership via hoveringEntity_.
    //
    // When a button is pressed and input is not locked to another entity, the pressing entity
    // takes hover. Otherwise an entity only claims hover when nobody owns it.
    //
    // hoveringEntity_ tracks who "owns" hover; lockedInputEntity_ tracks who has an active click.
    if (anyButtonDown && (lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput)) {
      // A new entity is acquiring hover ownership.
      val previousHoverer = hoveringEntity_
      // This must be read before hoveringEntity_ is overwritten below. It is also true when hover
      // was unowned, so the first press from an idle panel still gets a HOVER_ENTER.
      val acquiringNewHover = hoveringEntity_ != sourceOfInput

      // We need to send a HOVER_EXIT notification for the previous hover owner's entity.
      if (previousHoverer != null && previousHoverer != sourceOfInput) {
        // This runs before ownership moves, so the old owner's exit reaches the panel before the
        // new owner's enter.
        sendHoverExitForController(panelDisplay, previousHoverer)
      }

      hoveringEntity_ = sourceOfInput

      if (acquiringNewHover && synthesizeHoverEnterOnPress) {
        // Synthesize an explicit HOVER_ENTER for the new hover owner.
        val hoverEnter =
            obtainMotionEvent(
                downTime,
                now,
                MotionEvent.ACTION_HOVER_ENTER,
                locX,
                locY,
                sourceOfInput.id.toInt(),
            )
        hoverEnter.source = InputDevice.SOURCE_CLASS_POINTER
        panelDisplay.dispatchEvent(hoverEnter, isTrueSource = true)
        hoverEnter.recycle()
        logger.debugWithContext {
          "Sent HOVER_ENTER for new hover owner" to
              mapOf(
                  "entityId" to sourceOfInput.id,
              )
        }
      }
    } else if (hoveringEntity_ == null) {
      // No button pressed, but nobody owns hover. Claim hover for this entity.
      hoveringEntity_ = sourceOfInput
      logger.debugWithContext {
        "Claiming hover" to
            mapOf(
                "entityId" to sourceOfInput.id,
            )
      }
    }

    // This is read after the ownership update above. An entity that neither pressed nor found
    // hover free stays silent, but its position is still recorded below.
    val hovering = hoveringEntity_ == sourceOfInput

    // Only the hover owner receives events, and only while input isn't locked to another entity.
    val willAcceptEvents = lockedInputEntity_ == null || lockedInputEntity_ == sourceOfInput
    if (willAcceptEvents && hovering) {
      // Scroll is injected on every call while a direction is held, before the button event, so
      // holding the stick gives a steady stream of 0.1 steps.
      if (abs(directionalThumbX) > 0f || abs(directionalThumbY) > 0f) {
        injectScrollEvent(
            panelDisplay,
            now,
            locX,
            locY,
            directionalThumbX * SCROLL_MULTIPLIER,
            directionalThumbY * SCROLL_MULTIPLIER,
            sourceOfInput.id.toInt(),
        )
      }

      if (anyButtonDown) {
        // The lock is taken only on the first accepted press. Later calls from the same holder
        // leave it as is.
        if (lockedInputEntity_ == null) {
          logger.debugWithContext {
            "Locking controller" to
                mapOf(
                    "entityId" to sourceOfInput.id,
                )
          }
          lockedInputEntity_ = sourceOfInput
        }
      } else {
        // Inside this block the lock is either null or this entity's own, so a release here can
        // only clear the caller's own lock.
        if (lockedInputEntity_ != null) {
          logger.debugWithContext {
            "Unlocking controller" to
                mapOf(
                    "entityId" to sourceOfInput.id,
                )
          }
          lockedInputEntity_ = null
        }
      }

      // Event choice by case: changed and down gives DOWN; changed and up gives UP, plus sound and
      // haptics; unchanged and down gives MOVE; unchanged and up gives HOVER_MOVE.
      val motionEvent =
          if (anyButtonChanged) {
            if (!anyButtonDown) {
              scene_.playSound(
                  SceneAudioAsset.loadLocalFile("data/common/audio/ui_press_direct.ogg"),
                  hitInfo.point,
              )
              // On a release, changed holds the bits that just went up. Feedback goes to the left
              // hand if any of them fall in leftButtonMask, otherwise to the right.
              val leftPressed = (changed and ButtonBits.leftButtonMask) != 0
              (ctx.getSystemService(SpatialInterface::class.java) as SpatialInterface)
                  .applyHapticFeedback(
                      if (leftPressed) Hand.LEFT else Hand.RIGHT,
                      0.3f,
                      30000000L,
                      128f,
                  )
            }
            obtainMotionEvent(
                downTime,
                now,
                if (anyButtonDown) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP,
                locX,
                locY,
                sourceOfInput.id.toInt(),
            )
          } else {
            obtainMotionEvent(
                downTime,
                now,
                if (anyButtonDown) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_HOVER_MOVE,
                locX,
                locY,
                sourceOfInput.id.toInt(),
            )
          }

      // DOWN, UP and MOVE go out with isTrueSource false. HOVER_MOVE goes out as true source, as
      // do the hover enter, hover exit and scroll events elsewhere.
      motionEvent.source = InputDevice.SOURCE_CLASS_POINTER
      // Only plain hover events (no button pressed or changed) are dispatched as true source.
      panelDisplay.dispatchEvent(motionEvent, isTrueSource = (!anyButtonDown && !anyButtonChanged))
      motionEvent.recycle()
    }

    // This is recorded even when events were not accepted, so eviction and stopInput use the
    // entity's latest position and pressed state rather than stale ones.
    lastMotionInfo_[sourceOfInput] = LastMotionInfo(locX, locY, anyButtonDown, downTime)
    return true
  }

  override fun stopInput(
      receiver: SceneObject,
      sourceOfInput: Entity,
      downTime: Long,
  ) {
    // An entity never seen by onInput is ignored entirely, and the lock and hover fields are left
    // untouched too.
    val lastInput = lastMotionInfo_[sourceOfInput] ?: return

    // An entity's hover is valid if it's not locked to another entity
    val hovering = hoveringEntity_ == sourceOfInput
    val locked = lockedInputEntity_ == sourceOfInput
    // This matches onInput's acceptance test. Only an entity whose events were reaching the panel
    // gets closing events, so the panel never sees an UP or exit for a pointer it never saw.
    val valid = (lockedInputEntity_ == null || locked) && hovering

    if (valid) {
      val now = SystemClock.uptimeMillis()

      // An entity still holding a press gets an UP at its last position first, so the view does
      // not keep a press open before the hover ends.
      if (lastInput.pressed) {
        val actionUp =
            obtainMotionEvent(
                lastInput.downTime,
                now,
                MotionEvent.ACTION_UP,
                lastInput.lastX,
                lastInput.lastY,
                sourceOfInput.id.toInt(),
            )
        getPanelDisplay(receiver)?.dispatchEvent(actionUp, isTrueSource = false)
        actionUp.recycle()
      }
      val actionHoverExit =
          obtainMotionEvent(
              lastInput.downTime,
              now,
              MotionEvent.ACTION_HOVER_EXIT,
              lastInput.lastX,
              lastInput.lastY,
              sourceOfInput.id.toInt(),
          )
      actionHoverExit.source = InputDevice.SOURCE_CLASS_POINTER

      getPanelDisplay(receiver)?.dispatchEvent(actionHoverExit, isTrueSource = true)
      actionHoverExit.recycle()
    }
    // Cleanup runs whether or not closing events were sent, so a stopped entity never keeps the
    // lock or hover ownership.
    lastMotionInfo_.remove(sourceOfInput)
    if (lockedInputEntity_ == sourceOfInput) {
      logger.debugWithContext {
        "Releasing controller" to
            mapOf(
                "entityId" to sourceOfInput.id,
            )
      }
      lockedInputEntity_ = null
    }
    if (hoveringEntity_ == sourceOfInput) {
      logger.debugWithContext {
        "Releasing hover" to
            mapOf(
                "entityId" to sourceOfInput.id,
            )
      }
      hoveringEntity_ = null
    }
  }
}
