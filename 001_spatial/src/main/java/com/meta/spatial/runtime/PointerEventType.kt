package com.meta.spatial.runtime

/** Control pointer type, represents the event type */
public enum class PointerEventType(public val id: Int) {
  /**  Hover event */
  Hover(0), // start hovering
  /** Unhover event */
  Unhover(1), // stop hovering
  /** Select event */
  Select(2), // start selecting
  /** Unselect event */
  Unselect(3), // stop selecting
  /** Move event */
  Move(4), // move
  /** Cancel event */
  Cancel(5), // cancel
}
