/*
 * Untyped read/write contract for an attribute value with a version counter.
 */
package com.meta.spatial.core

interface AbstractAttribute {
  fun set(value: Any)

  fun get(): Any

  var version: ULong
}
