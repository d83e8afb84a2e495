package com.meta.spatial.channels.exceptions

/**
 * Thrown when the channel broker service cannot be reached or is not bound yet.
 */
class BrokerConnectionException(
    message: String,
    cause: Throwable? = null
) : ChannelException(message, cause)
