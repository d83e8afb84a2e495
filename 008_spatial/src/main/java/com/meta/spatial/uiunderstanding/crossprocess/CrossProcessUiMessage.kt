package com.meta.spatial.uiunderstanding.crossprocess

import com.meta.spatial.channels.ChannelCarrier
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.ChannelRef

import kotlinx.parcelize.Parcelize

/**
 * Messages for cross-process UI understanding communication from :composable processes to :app
 * process. Uses parallel arrays for efficient parcelable transmission of flat data.
 */
sealed class CrossProcessUiMessage : ChannelMessage {

  /**
   * Sent when a :composable process registers with the interaction manager. Includes a response
   * channel for the main process to send commands back.
   */
  @Parcelize
  data class Registration(
      val componentName: String,
      override val responseChannel: ChannelRef<CrossProcessUiCommand>?,
  ) : CrossProcessUiMessage(), ChannelCarrier<CrossProcessUiCommand>

  /** Sent when a :composable process unregisters (e.g., component destroyed). */
  @Parcelize data class Unregistration(val componentName: String) : CrossProcessUiMessage()

  /**
   * Contains flat interaction data from a :composable process's panel. Uses parallel arrays to
   * avoid deep object graph translation.
   */
  @Parcelize
  data class InteractionData(
      val componentName: String,
      // Flat arrays for parcelable optimization - no nested objects!
      val nodeIds: LongArray,
      val boundsData: IntArray, // 4 ints per node: [left, top, right, bottom]
      val interactableFlags: BooleanArray,
      val windowWidth: Int,
      val windowHeight: Int,
  ) : CrossProcessUiMessage() {
    /** Get the number of nodes in this snapshot. */
    val nodeCount: Int
      get() = nodeIds.size

    /**
     * Data classes compare array properties by reference, so two snapshots with identical contents
     * would otherwise be unequal; this compares the arrays element by element instead.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is InteractionData) return false
      return componentName == other.componentName &&
          nodeIds.contentEquals(other.nodeIds) &&
          boundsData.contentEquals(other.boundsData) &&
          interactableFlags.contentEquals(other.interactableFlags) &&
          windowWidth == other.windowWidth &&
          windowHeight == other.windowHeight
    }

    /**
     * Hashes exactly the fields that equals compares, using content hashes for the arrays, so
     * equal snapshots always hash alike. A field added to one method must also be added to the
     * other.
     */
    override fun hashCode(): Int {
      var result = componentName.hashCode()
      result = 31 * result + nodeIds.contentHashCode()
      result = 31 * result + boundsData.contentHashCode()
      result = 31 * result + interactableFlags.contentHashCode()
      result = 31 * result + windowWidth
      result = 31 * result + windowHeight
      return result
    }
  }
}
