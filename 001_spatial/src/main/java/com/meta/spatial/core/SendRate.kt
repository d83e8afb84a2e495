package com.meta.spatial.core

/** Enum class representing the rate at which values should be transmitted. */
public enum class SendRate(public val latency: Int) {
  /**
   * Latency values are passed as given: DEFAULT carries 0, LOW carries 50.
   */
  DEFAULT(0),
  LOW(50),
}
