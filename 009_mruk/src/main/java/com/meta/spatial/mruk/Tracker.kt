package com.meta.spatial.mruk

/**
 * Supported tracker types
 */
enum class Tracker {
    /**
     * Renaming or reordering entries changes their names and ordinal values.
     */
    Keyboard,
    QrCode;
}
