// Stand-in for the vendor's usage-telemetry helper that TelemetryBuildService starts in its own JVM
// (args: native library path, event name, os name, os arch). It sends nothing.
package com.meta.spatial.plugin.telemetry

object TelemetryHelper {
  @JvmStatic fun main(args: Array<String>) {}
}
