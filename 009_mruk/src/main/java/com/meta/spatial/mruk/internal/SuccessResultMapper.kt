/*
 * Turns the completion of a void future stage into SUCCESS, ignoring the input value.
 */
package com.meta.spatial.mruk.internal

import com.meta.spatial.mruk.MRUKLoadDeviceResult

internal object SuccessResultMapper : java.util.function.Function<Void?, MRUKLoadDeviceResult> {
  override fun apply(it: Void?): MRUKLoadDeviceResult {
    return MRUKLoadDeviceResult.SUCCESS
  }
}
