package com.meta.spatial.channels

/**
 * Behavior when a buffer overflows.
 *
 * Defines how a channel behaves when its buffer reaches capacity and a new message is sent.
 */
enum class BufferOverflow {
  /** Throw an exception when buffer is full */
  THROW,

  /** Suspend the sender until space is available */
  SUSPEND,

  /** Drop the oldest message in the buffer and add the new one */
  DROP_OLDEST,

  /** Drop the newest message (the one being sent) */
  DROP_LATEST,
}
