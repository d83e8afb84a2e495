/*
 * A read-only map of attribute descriptions keyed by integer, with a version number; empty and
 * version 0 by default.
 */
package com.meta.spatial.core

data class AttributeInfoMap(val map: Map<Int, AttributeInfo> = emptyMap(), val version: Int = 0)
