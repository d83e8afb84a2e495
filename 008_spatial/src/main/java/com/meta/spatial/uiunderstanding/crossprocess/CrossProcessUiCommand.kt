package com.meta.spatial.uiunderstanding.crossprocess

import com.meta.spatial.channels.ChannelMessage

import kotlinx.parcelize.Parcelize

/**
 * Commands sent FROM the main :app process TO :composable processes.
 * These are sent via callback channels when the main process wants to control behavior.
 */
sealed class CrossProcessUiCommand : ChannelMessage {

  /** Enable or disable interaction data collection */
  @Parcelize
  data class SetEnabled(val enabled: Boolean) : CrossProcessUiCommand()

  /**
   * Send hover effect data from main process to :composable process. Contains all the data needed
   * to simulate hover effect rendering.
   */
  @Parcelize
  data class HoverEffectUpdate(
      val hovering: Boolean,
      val gazeX: Float,
      val gazeY: Float,
      val boundsLeft: Int,
      val boundsTop: Int,
      val boundsRight: Int,
      val boundsBottom: Int,
  ) : CrossProcessUiCommand()
}
