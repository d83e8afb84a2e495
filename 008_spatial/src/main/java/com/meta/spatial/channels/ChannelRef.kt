/*
 * Wraps a ChannelId with a message type T so it can be resolved through a ChannelBroker. Only the
 * ChannelId is parcelled, so T does not cross processes.
 */
package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable

data class ChannelRef<T : ChannelMessage>(
    val channelId: ChannelId,
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<ChannelId>(ChannelId::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(channelId, flags)
    }

    override fun describeContents(): Int = 0

    suspend fun resolve(broker: ChannelBroker): Channel<T>? {
        return broker.resolveChannel(this)
    }

    companion object CREATOR : Parcelable.Creator<ChannelRef<*>> {
        /**
         * The type is not stored in the parcel, so every unparcelled ref is typed as
         * ChannelMessage.
         */
        override fun createFromParcel(parcel: Parcel): ChannelRef<*> = ChannelRef<ChannelMessage>(parcel)
        override fun newArray(size: Int): Array<ChannelRef<*>?> = arrayOfNulls(size)
    }
}
