/*
 * Gives names to integer session state codes. fromValue returns UNKNOWN for any code that is not
 * listed, so fromValue(42) gives UNKNOWN.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class SessionState(public val value: Int) {
  UNKNOWN(0),
  IDLE(1),
  READY(2),
  SYNCHRONIZED(3),
  VISIBLE(4),
  FOCUSED(5),
  STOPPING(6),
  EXITING(7),
  LOSS_PENDING(8);

  public companion object {
    @JvmStatic
    public fun fromValue(value: Int): SessionState = entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
