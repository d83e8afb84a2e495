package com.meta.spatial.core

/** Container for filter data to be passed to the native side. */
@SpatialSDKExperimentalAPI
public class CachedQueryFilterData(
    public val filterList: IntArray?,
    public val filterIntList: IntArray?,
    public val filterLongList: LongArray?,
    public val filterFloatList: FloatArray?,
    public val filterStringList: Array<String>?,
) {
  public companion object {
    /** Create filter data from a FilterBuilder, preserving the format. */
    public fun fromBuilder(builder: FilterBuilder): CachedQueryFilterData {
      // An empty filter array becomes null, so CachedQuery creates no native filter handle. The
      // typed lists are passed through even when the filter list is null.
      val filterArray = builder.build()
      return CachedQueryFilterData(
          filterList = if (filterArray.isNotEmpty()) filterArray else null,
          filterIntList = builder.getIntArray(),
          filterLongList = builder.getLongArray(),
          filterFloatList = builder.getFloatArray(),
          filterStringList = builder.getStringArray(),
      )
    }
  }
}
