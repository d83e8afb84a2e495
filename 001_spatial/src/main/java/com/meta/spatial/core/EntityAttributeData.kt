/*
 * Wraps one Int id; data class equality and hashing compare it.
 */
package com.meta.spatial.core

data class EntityAttributeData(val id: Int)
