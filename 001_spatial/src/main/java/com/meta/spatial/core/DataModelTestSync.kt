package com.meta.spatial.core

import java.io.Closeable

/**
 * Synchronizes two DataModels through a native sync object. DataModels are owned by the caller
 * and are not closed by this class.
 */
@SpatialSDKExperimentalAPI
@DoNotStripNative
internal class DataModelTestSync(dm1: DataModel, dm2: DataModel) : Closeable {
  /**
   * 0 means no native object, either before creation or after close.
   */
  private var nativePtr: Long = 0

  init {
    // Only the two handles are passed; neither DataModel is kept as a field.
    nativePtr = nativeCreate(dm1.handle, dm2.handle)
  }

  fun tick(dataModel: DataModel) {
    // After close this throws instead of passing a zero pointer to native code.
    if (nativePtr == 0L) {
      throw IllegalArgumentException("DataModelTestSync already closed")
    }
    nativeTick(nativePtr, dataModel.handle)
  }

  override fun close() {
    // The guard and the reset to 0 make a second close a no-op.
    if (nativePtr != 0L) {
      nativeDestroy(nativePtr)
      nativePtr = 0
    }
  }

  companion object {
    @JvmStatic private external fun nativeCreate(dm1Ptr: Long, dm2Ptr: Long): Long

    @JvmStatic private external fun nativeTick(syncPtr: Long, dmPtr: Long)

    @JvmStatic private external fun nativeDestroy(syncPtr: Long)
  }
}
