/*
 * Lists the types an AttributeData can carry, from scalars to vectors, maps and entities.
 */
package com.meta.spatial.plugin.schematizedcomponents

enum class AttributeType {
  INT,
  LONG,
  FLOAT,
  STRING,
  BOOLEAN,
  ENUM,
  UUID,
  URI,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  COLOR4,
  POSE,
  MAP,
  ENTITY,
  TIME,
  PATH_BY_FILE_PICKER,
}
