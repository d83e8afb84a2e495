package com.meta.spatial.channels

import android.os.Parcelable

/**
 * A message that can be sent through a cross-process [Channel]: it travels in a Bundle as a
 * Parcelable.
 */
interface ChannelMessage : Parcelable
