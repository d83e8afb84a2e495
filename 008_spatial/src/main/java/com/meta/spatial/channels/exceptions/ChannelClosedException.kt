package com.meta.spatial.channels.exceptions

/**
 * Thrown when attempting to send/receive on a closed channel.
 */
class ChannelClosedException(
    message: String = "Channel is closed",
    cause: Throwable? = null
) : ChannelException(message, cause)
