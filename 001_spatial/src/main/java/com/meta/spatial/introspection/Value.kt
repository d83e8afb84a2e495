package com.meta.spatial.introspection

/**
 * A scalar value carried by a [Node].
 */
sealed class Value {
    /**
     * Each variant wraps one scalar; data class equality compares that value.
     */
    data class LongValue(val value: Long) : Value()

    data class DoubleValue(val value: Double) : Value()

    data class StringValue(val value: String) : Value()

    data class BoolValue(val value: Boolean) : Value()
}
