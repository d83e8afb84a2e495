/*
 * Computes exponential backoff delays for retries, capped at maxDelayMs.
 */
package com.meta.spatial.runtime

import kotlin.math.pow

data class RetryPolicy(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 1000,
    val backoffMultiplier: Double = 2.0,
    val maxDelayMs: Long = 30000
) {
  fun delayForAttempt(attempt: Int): Long {
    // With the defaults, attempt 2 gives 1000 × 2² = 4000 ms; attempt 5 gives 32000, which is
    // capped to 30000 ms.
    val delay = (initialDelayMs * backoffMultiplier.pow(attempt)).toLong()
    return delay.coerceAtMost(maxDelayMs)
  }
}
