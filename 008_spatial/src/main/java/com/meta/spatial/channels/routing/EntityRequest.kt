package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannelCarrier
import com.meta.spatial.channels.ObjectChannelRef

/** Carries a request plus its typed response channel and target entity. */
interface EntityRequest<Response : Any> : ObjectChannelCarrier<Response> {
    /**
     * ID of the entity this request targets; replies use the carried response channel.
     */
    val targetEntityId: Long

    /** Returns the request bound to the given response channel. */
    fun withResponseChannel(channel: ObjectChannelRef<Response>): EntityRequest<Response>
}
