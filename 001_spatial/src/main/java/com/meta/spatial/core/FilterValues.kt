/*
 * Per-type value lists that a FilterBuilder passes to node generation.
 */
package com.meta.spatial.core

data class FilterValues(
    val ints: MutableList<Int>,
    val longs: MutableList<Long>,
    val floats: MutableList<Float>,
    val strings: MutableList<String>,
)
