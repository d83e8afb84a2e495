package com.meta.spatial.plugin.hotreload

import java.nio.file.Path

/**
 * Performs device-level commands for hot reload. [AdbDeviceCommandExecutor] implements it with
 * `adb` calls.
 */
interface DeviceCommandExecutor {
  fun launchApp(packageName: String, mainActivity: String)

  fun pushFile(localPath: Path, devicePath: Path)

  /** Creates [devicePath] (and any missing parents) on the device. */
  fun mkdirOnDevice(devicePath: String)

  /**
   * Call this after the last push. The adb implementation sends the `HOT_RELOAD_PUSH_COMPLETE`
   * broadcast.
   */
  fun broadcastHotReloadComplete()
}
