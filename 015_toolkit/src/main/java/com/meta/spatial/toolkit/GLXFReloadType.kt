package com.meta.spatial.toolkit

/**
 * Enum class to control the behavior of GLXF scene reloading.
 */
enum class GLXFReloadType {
  /**
   * Keeps existing entities and updates their transforms if they differ.
   */
  KEEP_EXISTING_ENTITIES,

  /**
   * Deletes existing entities and recreates them from the new scene JSON.
   */
  DELETE_AND_RECREATE_ENTITIES
}
