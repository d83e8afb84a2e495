package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * MRUKNativeLabel defines object classes that can be either the label
 * assigned to an anchor or the label used for a filter query.
 */
@DoNotStrip
public enum class MRUKNativeLabel(public val code: Int) {
  /**
   * This anchor is to be treated as the floor
   */
  FLOOR(1),

  /**
   * This anchor is to be treated as the ceiling
   */
  CEILING(2),

  /**
   * This anchor is to be treated as an opaque wall face
   */
  WALL_FACE(4),

  /**
   * This anchor is to be treated as a table
   */
  TABLE(8),

  /**
   * This anchor is to be treated as a couch
   */
  COUCH(16),

  /**
   * This anchor is to be treated as a door frame
   */
  DOOR_FRAME(32),

  /**
   * This anchor is to be treated as a window frame
   */
  WINDOW_FRAME(64),

  /**
   * This anchor is to be treated as some other object type
   */
  OTHER(128),

  /**
   * This anchor is to be treated as a storage object (like a cabinet or closet)
   */
  STORAGE(256),

  /**
   * This anchor is to be treated as a bed
   */
  BED(512),

  /**
   * This anchor is to be treated as a screen (like a monitor or television)
   */
  SCREEN(1024),

  /**
   * This anchor is to be treated as a lamp
   */
  LAMP(2048),

  /**
   * This anchor is to be treated as a plant or flowers
   */
  PLANT(4096),

  /**
   * This anchor is to be treated as wall art
   */
  WALL_ART(8192),

  /**
   * This anchor is to be treated as scene mesh
   */
  SCENE_MESH(16384),

  /**
   * This anchor is to be treated as a transparent wall face
   */
  INVISIBLE_WALL_FACE(32768),

  /**
   * This anchor is to be treated as an unknown element
   */
  UNKNOWN(131072),

  /**
   * This anchor is to be treated as an opaque wall face on the inside of a room
   */
  INNER_WALL_FACE(262144),

  /**
   * This anchor is to be treated as the top of a table
   */
  TABLETOP(524288),

  /**
   * This anchor is to be treated as a sitting area
   */
  SITTING_AREA(1048576),

  /**
   * This anchor is to be treated as a sleeping area
   */
  SLEEPING_AREA(2097152),

  /**
   * This anchor is to be treated as the top of a storage object
   */
  STORAGE_TOP(4194304)
  /**
   * Each code is a distinct power of two, so each label occupies its own bit and several can share
   * one Int; 65536 belongs to no label.
   */
  ;

  public companion object {
    /**
     * findByValue matches single codes only. A combined mask such as FLOOR or CEILING (1 | 2 = 3)
     * has no entry and throws NullPointerException, so split masks bit by bit before calling it.
     */
    private val types: Map<Int, MRUKNativeLabel> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeLabel = types[code]!!
  }
}
