package com.meta.spatial.core

@SpatialSDKExperimentalAPI
public interface NetworkingBase {
  /** Connect this client to the specified host. */
  fun connect(serverAddress: String, room: String)

  /**
   * Secure connect this client to the specified host.
   *
   * @param serverAddress Address of the Relay for the networking server.
   * @param room Room key to connect.
   */
  fun secureConnect(serverAddress: String, room: String)

  /** Advances the simulation forward for this tick and interpolates remote entities. */
  fun tick()

  /**
   * Switches network statistics on or off; getNetworkStats reports them as a String.
   */
  fun setNetworkStatsEnabled(enabled: Boolean)

  fun getNetworkStats(): String

  fun getHandle(): Long

  /** Explicitly clean up event handlers. */
  fun destroy()
}
