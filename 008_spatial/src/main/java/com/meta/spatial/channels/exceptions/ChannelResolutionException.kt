/*
 * Defines the error raised when a channel reference cannot be turned into a usable channel, with
 * factories for three causes.
 */
package com.meta.spatial.channels.exceptions

/**
 * Thrown when a channel reference cannot be resolved to a valid channel.
 */
class ChannelResolutionException(
    message: String,
    cause: Throwable? = null
) : ChannelException(message, cause) {
    /**
     * Each factory only builds the exception with a fixed message prefix; callers must throw it.
     */
    companion object {
        fun notFound(channelId: String): ChannelResolutionException =
            ChannelResolutionException("Channel not found: $channelId")

        fun typeMismatch(expected: String, actual: String): ChannelResolutionException =
            ChannelResolutionException("Type mismatch: expected $expected, got $actual")

        fun processDied(channelId: String): ChannelResolutionException =
            ChannelResolutionException("Remote process died for channel: $channelId")
    }
}
