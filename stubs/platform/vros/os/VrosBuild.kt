// Stand-in for vros.os.VrosBuild of the device OS platform SDK (not on Maven Central): the OS
// release the app runs on. Compile stand-in only; reports SDK version 0 (no device OS).
package vros.os

object VrosBuild {
  @JvmStatic fun getSdkVersion(): Int = 0
}
