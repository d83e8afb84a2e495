package com.meta.spatial.isdk

/** The different mechanisms that give/produce hover and actuation state. */
enum class InteractionEventSourceBehavior {
  /** Hover from the entity collider; actuate on contact. */
  COLLIDER_HOVER_CONTACT_ACTUATE,

  /** Hover from the entity collider; actuate from a signal. */
  COLLIDER_HOVER_SIGNAL_ACTUATE,

  /** Far-field hover; actuate from a signal. */
  FAR_FIELD_HOVER_SIGNAL_ACTUATE,

  /** Hover from a signal; actuate from a signal. */
  SIGNAL_HOVER_SIGNAL_ACTUATE,

  /** Implicit hover; actuate from a signal. */
  IMPLICIT_HOVER_SIGNAL_ACTUATE,
}
