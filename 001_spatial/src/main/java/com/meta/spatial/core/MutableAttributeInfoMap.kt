package com.meta.spatial.core

// Holds an attribute info map together with its version counter.
internal class MutableAttributeInfoMap(
    var map: MutableMap<Int, AttributeInfo> = mutableMapOf(),
    var version: Int = 0,
)
