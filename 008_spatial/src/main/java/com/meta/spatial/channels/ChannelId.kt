/*
 * Identifies one channel by a random uuid, the message type's name and the id of the creating
 * process. It is a Parcelable so it can be passed in binder calls.
 */
package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import java.util.UUID

data class ChannelId(
    val uuid: String,
    val typeToken: String, // qualifiedName of ChannelMessage type for discovery
    val processId: Int,
) : Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them; a null string comes back as an
     * empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeString(typeToken)
        parcel.writeInt(processId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChannelId> {
        override fun createFromParcel(parcel: Parcel): ChannelId = ChannelId(parcel)
        override fun newArray(size: Int): Array<ChannelId?> = arrayOfNulls(size)

        /**
         * Uses a fresh random uuid and the caller's pid. The type token falls back to the Java
         * class name when Kotlin gives no qualified name, as for local or anonymous classes.
         */
        inline fun <reified T : ChannelMessage> create(): ChannelId {
            return ChannelId(
                uuid = UUID.randomUUID().toString(),
                typeToken = T::class.qualifiedName ?: T::class.java.name,
                processId = Process.myPid()
            )
        }
    }
}
