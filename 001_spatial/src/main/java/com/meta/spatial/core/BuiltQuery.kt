/*
 * Groups a built query's full list, optional sort and filter lists, and typed filter values.
 */
package com.meta.spatial.core

data class BuiltQuery(
    var fullList: IntArray,
    var sortList: IntArray?,
    var filterList: IntArray?,
    var filterIntList: IntArray?,
    var filterLongList: LongArray?,
    var filterFloatList: FloatArray?,
    var filterStringList: Array<String>?,
) {}
