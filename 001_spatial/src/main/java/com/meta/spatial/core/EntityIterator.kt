/*
 * Declares an iterator over Entity values that must also be closed.
 */
package com.meta.spatial.core

import java.io.Closeable

/**
 * Kotlin's use block closes it after iterating.
 */
interface EntityIterator : Iterator<Entity>, Closeable
