package com.meta.spatial.channels.exceptions

/**
 * Base class of the errors raised by channels and their broker.
 */
open class ChannelException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
