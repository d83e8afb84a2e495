package com.meta.spatial.core

/** A system that also runs [lateExecute] after every system's [execute] in a frame. */
abstract class SystemBaseWithLateExecute : SystemBase() {
  abstract fun lateExecute()
}
