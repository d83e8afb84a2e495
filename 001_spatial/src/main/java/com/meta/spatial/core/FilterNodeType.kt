/*
 * Kinds of tree node: three logical operators and a leaf condition.
 */
package com.meta.spatial.core

enum class FilterNodeType {
  NOT,
  AND,
  OR,
  FILTER,
}
