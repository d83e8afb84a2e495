package com.meta.spatial.mruk

/** A label of an anchor in the MRUK scene. */
enum class MRUKLabel {
  FLOOR,
  CEILING,
  WALL_FACE,
  TABLE,
  COUCH,
  DOOR_FRAME,
  WINDOW_FRAME,
  OTHER,
  STORAGE,
  BED,
  SCREEN,
  LAMP,
  PLANT,
  WALL_ART,
  GLOBAL_MESH,
  INVISIBLE_WALL_FACE,
  /**
   * The INNER_ labels follow UNKNOWN; appending new entries keeps earlier ordinals unchanged.
   */
  UNKNOWN,

  /** Inner wall. */
  INNER_WALL_FACE,

  /** Tabletop. */
  INNER_TABLETOP,

  /** Seating area. */
  INNER_SITTING_AREA,

  /** Sleeping area. */
  INNER_SLEEPING_AREA,

  /** Storage top. */
  INNER_STORAGE_TOP,
}
