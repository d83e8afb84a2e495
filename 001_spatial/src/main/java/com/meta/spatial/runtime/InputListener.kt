package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/**
 * Every member has a default body, so an implementer overrides only the callbacks it needs. The
 * default onInput returns false. Overriding stopInput without handling the matching hit can
 * produce stops that have no start.
 */
interface InputListener {
  /**
   * Called by the runtime when the object was previously hit but is no longer hit by a raycast
   * every frame. Client should only override when a hit was originally handled, or else they may
   * receive redundant stops which the runtime expects to have a start for.
   *
   * @param receiver The SceneObject which was hit and now is not hit.
   * @param sourceOfInput The physical input device entity.
   * @param downTime The timestamp of when the ray press began (0 if unused).
   */
  fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {}

  /**
   * Called by the runtime when the object is hit.
   *
   * @param receiver The SceneObject which was hit.
   * @param hitInfo The HitInfo object containing information about the hit.
   * @param sourceOfInput Represents the hand/controller/head position used to shoot the ray.
   * @param changed The ButtonBits that changed state this frame.
   * @param buttonState The real-time snapshot of all ButtonBits currently pressed.
   * @param downTime The timestamp of when the ray press began (0 if unused).
   */
  fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean = false

  /**
   * Called by the runtime on a down click. This can be used to receive multiple types of clicks.
   *
   * @param receiver The SceneObject which was hit in the click.
   * @param hitInfo The HitInfo object containing information about the hit.
   * @param sourceOfInput The physical input device entity that made the click.
   */
  fun onClickDown(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  /**
   * Called by the runtime on a click.
   *
   * @param receiver The SceneObject which was hit in the click.
   * @param hitInfo The HitInfo object containing information about the hit.
   * @param sourceOfInput The physical input device entity that made the click.
   */
  fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  /**
   * Called by the runtime when something starts hovering over the object.
   *
   * @param receiver The SceneObject which is being hovered.
   * @param sourceOfInput The physical input device entity.
   */
  fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {}

  /**
   * Called by the runtime when something stops hovering over the object.
   *
   * @param receiver The SceneObject which stopped being hovered.
   * @param sourceOfInput The physical input device entity.
   */
  fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {}

  /**
   * Called by the runtime when an interactable object processes an XR input event.
   *
   * @param receiver The SceneObject which processed an input.
   * @param hitInfo The HitInfo object containing information about the hit.
   * @param type The ButtonBits representing the event type or change.
   * @param sourceOfInput The physical input device entity.
   * @param scrollInfo A payload (Vector2). If the input is a touchpad swipe, this is XY actual
   *   delta. If it is a controller button or poke, this is XY in which X is the strength (analog).
   * @param semanticType May be a value identifying a semantic type of the input
   */
  fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int,
  ) {}
}
