/*
 * Carries an integer id for a map attribute with key type K and value type V.
 */
package com.meta.spatial.core

data class ExperimentalMapAttributeData<K, V>(
    val id: Int,
)
