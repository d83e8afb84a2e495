/*
 * Maps any completion to MRUKStartTrackerResult.SUCCESS and ignores its void value.
 */
package com.meta.spatial.mruk

internal object ConfigureTrackersSuccess : Function1<Void?, MRUKStartTrackerResult> {
  override fun invoke(it: Void?): MRUKStartTrackerResult {
    return MRUKStartTrackerResult.SUCCESS
  }
}
