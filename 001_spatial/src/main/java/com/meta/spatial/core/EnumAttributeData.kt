/*
 * Carries an integer id describing an enum attribute, compared by value.
 */
package com.meta.spatial.core

data class EnumAttributeData(
  val id: Int,
)
