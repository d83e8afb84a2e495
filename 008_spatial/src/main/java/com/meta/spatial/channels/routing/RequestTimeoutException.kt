package com.meta.spatial.channels.routing

import kotlinx.coroutines.TimeoutCancellationException

/**
 * Exception thrown when a request gets no response within its timeout.
 */
public class RequestTimeoutException(message: String, cause: TimeoutCancellationException) :
    RuntimeException(message, cause)
