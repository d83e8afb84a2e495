/*
 * Holds the attribute type and id of one condition, plus mutable indices.
 */
package com.meta.spatial.core

class FilterFunctionInfo(
    val attrType: Int,
    val attrId: Int,
    var propId: Int = 0,
    var contId: Int = -1,
    var contValueIndex: Int = -1,
)
