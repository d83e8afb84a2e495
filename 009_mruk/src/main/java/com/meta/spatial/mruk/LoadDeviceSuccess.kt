/*
 * Maps any completion to MRUKLoadDeviceResult.SUCCESS and ignores its void value.
 */
package com.meta.spatial.mruk

internal object LoadDeviceSuccess : Function1<Void?, MRUKLoadDeviceResult> {
  override fun invoke(it: Void?): MRUKLoadDeviceResult {
    return MRUKLoadDeviceResult.SUCCESS
  }
}
