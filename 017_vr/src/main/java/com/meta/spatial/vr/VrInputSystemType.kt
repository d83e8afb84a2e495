package com.meta.spatial.vr

/** Different types of systems available for receiving controller input */
enum class VrInputSystemType {
  /** Processes controller input with the Interactions SDK library */
  INTERACTION_SDK,
  /** Processes controller input in the most simple format, as provided by the operating system */
  SIMPLE_CONTROLLER,
}
