/*
 * Enumerates attribute value types, from primitives to poses, maps and URIs.
 */
package com.meta.spatial.core

enum class RegisteredAttributeType {
  INT,
  BOOLEAN,
  ENUM,
  LONG,
  FLOAT,
  STRING,
  UUID,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  TUPLE,
  MAP,
  ENTITY,
  TIME,
  COLOR4,
  URI,
}
