/*
 * Names the four kinds of value a filter can hold.
 */
package com.meta.spatial.core

enum class FilterValueType {
  INT,
  LONG,
  FLOAT,
  STRING,
}
