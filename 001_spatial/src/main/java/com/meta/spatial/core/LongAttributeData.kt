/*
 * Data class with one Int id, compared by that id.
 */
package com.meta.spatial.core

public data class LongAttributeData(val id: Int)
