package com.meta.spatial.core

/**
 * Type codes for filter conditions. isLocal() takes no attribute data.
 */
object FilterTypeCode {
  /** Type code of the is-local filter condition. */
  const val IS_LOCAL: Int = 100
}
