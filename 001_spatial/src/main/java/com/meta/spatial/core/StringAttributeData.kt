/*
 * Holds one Int id, with value-based equals, hashCode and copy.
 */
package com.meta.spatial.core

data class StringAttributeData(
    val id: Int,
)
