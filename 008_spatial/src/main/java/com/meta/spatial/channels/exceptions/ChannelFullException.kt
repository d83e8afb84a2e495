package com.meta.spatial.channels.exceptions

/**
 * Thrown when a channel buffer is full and cannot accept more elements.
 */
class ChannelFullException(
    message: String = "Channel buffer is full",
    cause: Throwable? = null
) : ChannelException(message, cause)
